/*
 * Turns XML action descriptions into libGDX scene2d actions and writes them back out. An element's
 * tag selects a FactoryType, which builds the matching factory class by reflection and has it read
 * its attributes. Later, createAction asks the concrete factory for a fresh Action for a given
 * screen and actor, then lays the optional interpolator over it. write emits the tag and
 * interpolator attribute and leaves the element open so subclasses can add their own attributes
 * before the caller pops it. The same factory objects serve as IDescriptor tree nodes, and this
 * base treats them as leaves with no children.
 */
package com.belvivio.ui.screens.actions;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.belvivio.ui.screens.IDescriptor;
import com.belvivio.ui.screens.Screen;

import java.io.IOException;

public abstract class ActionFactory implements IDescriptor {
	/**
	 * Names accepted in the interpolator attribute; each constant wraps the libGDX Interpolation
	 * of the same name, while none holds null and is skipped by createAction.
	 */
	public static enum Interpolator {
		none(null),
		bounce(Interpolation.bounce),
		bounceIn(Interpolation.bounceIn),
		bounceOut(Interpolation.bounceOut),
		circle(Interpolation.circle),
		circleIn(Interpolation.circleIn),
		circleOut(Interpolation.circleOut),
		elastic(Interpolation.elastic),
		elasticIn(Interpolation.elasticIn),
		elasticOut(Interpolation.elasticOut),
		exp10(Interpolation.exp10),
		exp10In(Interpolation.exp10In),
		exp10Out(Interpolation.exp10Out),
		exp5(Interpolation.exp5),
		exp5In(Interpolation.exp5In),
		exp5Out(Interpolation.exp5Out),
		fade(Interpolation.fade),
		pow2(Interpolation.pow2),
		pow2In(Interpolation.pow2In),
		pow2Out(Interpolation.pow2Out),
		pow3(Interpolation.pow3),
		pow3In(Interpolation.pow3In),
		pow3Out(Interpolation.pow3Out),
		pow4(Interpolation.pow4),
		pow4In(Interpolation.pow4In),
		pow4Out(Interpolation.pow4Out),
		pow5(Interpolation.pow5),
		pow5In(Interpolation.pow5In),
		pow5Out(Interpolation.pow5Out),
		sine(Interpolation.sine),
		sineIn(Interpolation.sineIn),
		sineOut(Interpolation.sineOut),
		swing(Interpolation.swing),
		swingIn(Interpolation.swingIn),
		swingOut(Interpolation.swingOut);

		private Interpolation _interpolation;
		
		private Interpolator(Interpolation interpolation) {
			_interpolation = interpolation;
		}
		
		/**
		 * Replaces whatever interpolation the action was given when it was built.
		 */
		public void apply(TemporalAction action) {
			action.setInterpolation(_interpolation);
		}
	}
	
	/**
	 * Maps each XML tag, which is the constant name and case-sensitive, to its factory class; both
	 * reading and writing go through this table, so a factory must have a constant here to
	 * round-trip.
	 */
	public static enum FactoryType {
		alpha(AlphaActionFactory.class),
		color(ColorActionFactory.class),
		delay(DelayActionFactory.class),
		fadeIn(FadeInActionFactory.class),
		fadeOut(FadeOutActionFactory.class),
		forever(ForeverActionFactory.class),
		fireEvent(FireEventActionFactory.class),
		hide(HideActionFactory.class),
		moveBy(MoveByActionFactory.class),
		moveTo(MoveToActionFactory.class),
		parallel(ParallelActionFactory.class),
		repeat(RepeatActionFactory.class),
		rotateBy(RotateByActionFactory.class),
		rotateTo(RotateToActionFactory.class),
		scaleBy(ScaleByActionFactory.class),
		scaleTo(ScaleToActionFactory.class),
		sequence(SequenceActionFactory.class),
		show(ShowActionFactory.class),
		sizeBy(SizeByActionFactory.class),
		sizeTo(SizeToActionFactory.class),
		visible(VisibleActionFactory.class);
		
		private final Class<? extends ActionFactory> _class;
		
		private FactoryType(Class<? extends ActionFactory> clazz) {
			_class = clazz;
		}

        /**
         * Builds the class through its no-argument constructor and fills it from the element; a
         * reflection failure is rethrown unchecked, so callers need not handle it.
         */
        public ActionFactory createFactory(XmlReader.Element elem) {
            try {
                ActionFactory factory = ClassReflection.newInstance(_class);
                factory.read(elem);
                return factory;
            } catch (ReflectionException e) {
                throw new RuntimeException(e);
            }
        }

		/**
		 * Linear scan by exact class identity, so a subclass of a listed factory does not match;
		 * returns null when nothing matches.
		 */
		public static FactoryType forClass(Class<?> clazz) {
			for (FactoryType type : values())
				if (type._class == clazz)
					return type;
			
			return null;
		}
		
		/**
		 * Builds a fresh array in declaration order on each call; nested factories report it as
		 * their allowed child types.
		 */
		public static Class[] getFactoryClasses() {
            Array<Class> classes = new Array<Class>();
			for (FactoryType type : values())
				classes.add(type._class);
			
			return classes.toArray(Class.class);
		}
	}
	
	/**
	 * The tag must equal a constant name exactly, e.g. <moveBy> selects MoveByActionFactory; any
	 * other tag makes valueOf throw IllegalArgumentException.
	 */
	public static ActionFactory create(XmlReader.Element elem) {
		return FactoryType.valueOf(elem.getName()).createFactory(elem);
	}
	
	/**
	 * Cache filled on the first toString call.
	 */
	private String _displayName;
	public Interpolator _interpolator = Interpolator.none;

	public ActionFactory() {
	}

	/**
	 * The subclass builds a new Action on every call, then the interpolator is applied; none is
	 * skipped so the action keeps its built-in interpolation, and actions that are not
	 * TemporalAction are left untouched.
	 */
	public Action createAction(Screen screen, Actor actor) {
		Action action = doCreateAction(screen, actor);
		
		// Apply interpolator, if action supports it.
		if (_interpolator != null && _interpolator != Interpolator.none && action instanceof TemporalAction)
			_interpolator.apply((TemporalAction)action);

		return action;
	}
	
	public abstract Action doCreateAction(Screen screen, Actor actor);
	
	// region Action support
	@Override
	public void addChild(Screen screen, IDescriptor child, int index) {
		// Do nothing
	}

	@Override
	public void apply(Screen screen, String name) {
		// Do nothing
	}

	@Override
	public IDescriptor[] getChildren() {
		// Leaf factories report an empty array rather than null.
		return new IDescriptor[0];
	}

	@Override
	public Class[] getValidChildTypes() {
		return null;
	}

	@Override
	public void read(XmlReader.Element elem) {
		// A missing attribute resets to none, so re-reading an element clears an earlier
		// interpolator; an unknown name makes valueOf throw IllegalArgumentException.
		String interpolator = elem.getAttribute("interpolator", null);
		
		if (interpolator != null)
			_interpolator = Interpolator.valueOf(interpolator);
		else 
			_interpolator = Interpolator.none;
	}

	@Override
	public void removeChild(Screen screen, IDescriptor child) {
		// Do nothing
	}

	@Override
	public String toString() {
		if (_displayName == null) {
			StringBuffer buf = new StringBuffer();
			char lastChar = 'A';
			// Strips every "Factory" from the simple class name, then adds a space before each
			// uppercase letter that follows a non-uppercase one. lastChar starts as 'A' so the
			// first letter gets no space. For example, MoveByActionFactory becomes "MoveByAction"
			// and then "Move By Action"; a run of capitals stays together.
			String name = this.getClass().getSimpleName().replace("Factory", "");
			
			for (int i=0; i<name.length(); i++) {
				char c = name.charAt(i);
				
				if (Character.isUpperCase(c) && !Character.isUpperCase(lastChar))
					buf.append(' ');
				
				buf.append(c);
				lastChar = c;
			}
			
			_displayName = buf.toString();
		}
		
		return _displayName;
	}
	
	@Override
	public XmlWriter write(XmlWriter writer) throws IOException {
		// The tag is the FactoryType constant name, matching what create reads back.
		FactoryType type = FactoryType.forClass(getClass());
		
		// Create an new writer for the action factory
		XmlWriter factoryWriter = writer.element(type.toString());
		
		// Write interpolator, if specified.
		if (_interpolator != null && _interpolator != Interpolator.none)
			factoryWriter.attribute("interpolator", _interpolator.toString());
		
		// Left open so subclasses can add attributes and children; the caller closes it with
		// pop(), as NestedActionFactory.writeChildren does.
		return factoryWriter;
	}
	// endregion Action support
}
