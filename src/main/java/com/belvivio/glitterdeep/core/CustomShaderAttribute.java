/*
 * A material attribute carrying a shader name under its own registered type. Attributes sort by
 * type, then by shader name, and equality compares names.
 */
package com.belvivio.glitterdeep.core;

import com.badlogic.gdx.graphics.g3d.Attribute;

public class CustomShaderAttribute extends Attribute {
	public final static long TYPE = register("CustomShader");
	private String shaderName;
	
	public CustomShaderAttribute(String name) {
		super(TYPE);
		shaderName = name;
	}
	
	public int compareShaders(Attribute other) {
		int result = 0;
		if (type != other.type) {
			result = type < other.type ? -1 : 1;
		} else {
			// Equal types mean the other attribute is also this class, since TYPE is registered
			// only here.
			String otherShaderName = ((CustomShaderAttribute)other).shaderName;
			result = shaderName.compareTo(otherShaderName);
		}
		return result;
	}
	
	public String getShaderName() {
		return shaderName;
	}
	
	@Override
	public int compareTo(Attribute o) {
		return compareShaders(o);
	}
	
	@Override
	public Attribute copy() {
		return new CustomShaderAttribute(shaderName);
	}
	
	@Override
	protected boolean equals(Attribute other) {
		return ((CustomShaderAttribute)other).shaderName.equals(shaderName);
	}

}
