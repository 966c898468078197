/*
 * Lets the tween engine animate an Entity's rotation as a single float value. getValues and
 * setValues hand off to readRotation and writeRotation, which use Entity.getRotation and
 * setRotation.
 */
package com.belvivio.glitterdeep.core;

import aurelienribon.tweenengine.TweenAccessor;

public class EntityRotationAccessor implements TweenAccessor<Entity>
{
   public static final int ROTATION = 1;
   
   /**
    * Returns how many values were written, which is 1 for ROTATION, or -1 for any other property.
    */
   public int readRotation(Entity entity, int property, float[] output)
   {
      int result = -1;
      
      switch (property)
      {
         case ROTATION:
            output[0] = entity.getRotation();
            result = 1;
            break;
      }
      
      return result;
   }
   
   /**
    * Ignores any property other than ROTATION.
    */
   public void writeRotation(Entity entity, int property, float[] values)
   {
      switch (property)
      {
         case ROTATION:
            entity.setRotation(values[0]);
            break;
      }
   }
   
   @Override
   public int getValues(Entity target, int property, float[] output)
   {
      return readRotation(target, property, output);
   }

   @Override
   public void setValues(Entity target, int property, float[] values)
   {
      writeRotation(target, property, values);
   }
}
