/*
 * Modal text-input dialog built from the input layout, with optional title, message and default
 * text. The caller waits on getResult; OK or Cancel pops the screen and resolves the deferred with
 * the entered text or null.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.belvivio.BaseGame;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.async.Deferred;

public class InputDialogScreen extends Screen 
{
	private Deferred pendingResult = null;
	
	private TextField inputField;
	
	public InputDialogScreen(ScreenManager screenManager, DSGSkin skin, String title, String message, String defaultValue) 
	{
		super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/input.xml"));
		
		Label titleLabel = getActor("title");
		// A null title removes the label from the layout rather than showing it empty.
		if (title == null)
			titleLabel.remove();
		else
			titleLabel.setText(title);
		
		Label messageLabel = getActor("message");
		// A literal backslash-n in the message becomes a real line break.
		messageLabel.setText(message.replace("\\n", "\n"));
		messageLabel.setHeight(messageLabel.getPrefHeight());
		messageLabel.invalidateHierarchy();

		inputField = getActor("input");
		if (defaultValue != null)
			inputField.setText(defaultValue);
		
		// Laid out only after all text is set, so sizes include it.
		layoutDialog();
		
		pendingResult = new Deferred();
	}
	
	private void layoutDialog()
	{
		Table mainTable = getActor("main");
		mainTable.layout();
	}
	
	public Deferred getResult()
	{
		return pendingResult;
	}
	
	public void fireEvent(String eventName)
	{
		super.fireEvent(eventName);

		if ("onOK".equals(eventName))
		{
			_screenManager.popScreen();
			// Popped before resolving, so callbacks run with the dialog already off the stack.
			pendingResult.callback(inputField.getText());
		}
		else if ("onCancel".equals(eventName))
		{
			_screenManager.popScreen();
			pendingResult.callback(null);
		}
	}
	
}
