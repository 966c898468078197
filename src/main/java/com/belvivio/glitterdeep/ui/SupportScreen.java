/*
 * Collects an email, subject and message into a support request. update() enables Send only while
 * all three fields are filled. Send builds an HTML body from the escaped message plus any escaped
 * error text and attaches username, platform and client version. A 2xx reply closes the form and
 * shows a confirmation, resolving the result after it is dismissed; other replies or failures show
 * an error and keep the form open. Cancel closes the form and resolves the result at once.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.BuildInfo;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;
import com.belvivio.util.freshdesk.TicketRequest;
import com.belvivio.util.freshdesk.TicketResponseHandler;

public class SupportScreen extends Screen {
	private TextField emailField;
	private TextField subjectField;
	private TextArea bodyField;
	private Button sendButton;
	private Label detailsLabel;
	private Deferred resultPromise = new Deferred();
	/**
	 * When null, the details label is removed from the layout and nothing is appended to the body.
	 */
	private String errorText;
	
	public SupportScreen(ScreenManager screenManager, DSGSkin skin, String subject) {
		this(screenManager, skin, subject, null);
	}
	
	public SupportScreen(ScreenManager screenManager, DSGSkin skin, String subject, String errorText) {
		super(screenManager, skin, BaseGame.getInstance().resolveFile("ui/support.xml"));

		emailField = getActor("email");
		subjectField = getActor("subject");
		bodyField = getActor("body");
		sendButton = getActor("send");
		detailsLabel = getActor("details");
		
		subjectField.setText(subject);
		
		this.errorText = errorText;
		
		if(this.errorText == null) {
			detailsLabel.remove();
		}
	}
	
	/**
	 * Non-empty means at least one character, so a field holding only spaces counts as filled.
	 */
	private boolean isFormFilled() {
		boolean filled = false;
		
		String email = emailField.getText();		
		if(email != null && !email.isEmpty()) {
			String subject = subjectField.getText();
			if(subject != null && !subject.isEmpty()) {
				String body = bodyField.getText();
				if(body != null && !body.isEmpty()) {
					filled = true;
				}
				
			}			
		}
		
		return filled;
	}
	
	/**
	 * The message and error text are escaped before going into the HTML paragraphs, so characters
	 * such as < show as text in the body. The keyboard is hidden right after sending, before any
	 * reply arrives. The send promise is returned, and fireEvent does not use it.
	 */
	private Deferred sendTicket() {		
		String username = BaseGame.getInstance().getSettings().getString("username");
		String bodyHtml = GameUtils.format("<p>{0}</p>", escapeHtml(bodyField.getText()));
		
		String body = bodyHtml;
		if(errorText != null) {
			body = body + GameUtils.format("<br /><p>Error Text:<br/>{0}</p>", escapeHtml(errorText));
		}
		
		TicketRequest ticketRequest = new TicketRequest(subjectField.getText(), body, emailField.getText());
		ticketRequest.custom_fields.put("username", username);
		ticketRequest.custom_fields.put("client_platform", Gdx.app.getType().toString());
		ticketRequest.custom_fields.put("client_version", BuildInfo.getFullVersion());
    	
    	Deferred initialPromise = ticketRequest.send();
    	
    	initialPromise.addCallback(new Callback() {
			@Override
			public Object call(Object result, Object... originalArgs) {
				Deferred returnValue = null;
				TicketResponseHandler responseHandler = (TicketResponseHandler)result;
				
				Object content = responseHandler.getContent();
				if(content instanceof Throwable) {
					returnValue = ConfirmScreen.showError((Throwable)content);
				}
				else {
					int statusCode = responseHandler.getHttpStatus();
					// Any status from 200 to 299 counts as submitted; any other status shows the
					// response content as an error.
					if(statusCode >= 200 && statusCode <= 299) {
						closeAfterSubmit();
					}
					else {
						returnValue = ConfirmScreen.showError(content);
					}
				}
				
				return returnValue;
			}
		});
    	
    	Gdx.input.setOnscreenKeyboardVisible(false);
    	
    	return initialPromise;
    }
	
	/**
	 * Replaces the five HTML-special characters, so "a<b" becomes "a&lt;b". Null is passed through
	 * unchanged.
	 */
	private static String escapeHtml(String text) {
		if(text == null) {
			return null;
		}
		
		// Each character is read once, so an existing entity is escaped again: "&lt;" becomes
		// "&amp;lt;".
		StringBuilder escaped = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			switch(c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c); break;
			}
		}
		
		return escaped.toString();
	}
	
	/**
	 * The form is popped first, and the result resolves with null only when the confirmation is
	 * dismissed.
	 */
	private void closeAfterSubmit() {
		_screenManager.popScreen();
		
		ConfirmScreen.showMessage(Localization.get("TICKET_SUBMITTED_TITLE"), 
				Localization.get("TICKET_SUBMITTED_MESSAGE"), Localization.get("OK"))
		.addCallback(new Callback() {
			
			@Override
			public Object call(Object result, Object... originalArgs) {
				resultPromise.callback(null);
				return null;
			}
		});
	}
	
	public Deferred getResult() {
		return resultPromise;
	}
	
	@Override
	public void fireEvent(String id) {		
		super.fireEvent(id);
		
		if("onCancel".equals(id)) {
	    	Gdx.input.setOnscreenKeyboardVisible(false);
	    	
			_screenManager.popScreen();
			resultPromise.callback(null);
		}
		else if("onSend".equals(id)) {
			sendTicket();
		}
	}

	@Override
	public void show() {
		super.show();
		
		stage.setKeyboardFocus(emailField);
	}

	/**
	 * Runs every frame, keeping Send disabled and untouchable until isFormFilled returns true.
	 */
	@Override
	public void update(float dt) {
		boolean formFilled = isFormFilled();
		
		sendButton.setDisabled(!formFilled);
		sendButton.setTouchable(formFilled ? Touchable.enabled : Touchable.disabled);
	}
	
}
