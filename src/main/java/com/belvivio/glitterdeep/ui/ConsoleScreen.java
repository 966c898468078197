/*
 * Provides an in-game text console. Typed commands go to ConsoleManager.process, and their results
 * are appended to a scrolling output label, either at once or later when a returned Deferred
 * fires. Output is kept as a list of lines capped at 512, and submitted commands go into a history
 * of at most 128 entries, browsed with the Up and Down keys. The last history slot is a draft slot
 * holding the text being typed, which keyTyped keeps up to date, so stepping back down returns to
 * the unfinished input.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.belvivio.glitterdeep.ConsoleManager;
import com.belvivio.ui.DSGSkin;
import com.belvivio.ui.screens.AbstractScreen;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class ConsoleScreen extends AbstractScreen
{
    /**
     * Output lines in order, oldest first, trimmed to the newest 512.
     */
    private Array<String>   lines;
    private Label           outputLabel;
    private ScrollPane      scrollPane;
    private TextField       inputField;
    /**
     * Submitted commands, oldest first, followed by one draft slot for the current input.
     */
    private Array<String>   history;
    /**
     * Position in history shown in the input field; set to the draft slot after each submit.
     */
    private int             historyIndex;
    private TextButton      enterButton;

    public ConsoleScreen(ScreenManager screenManager, DSGSkin skin)
    {
        super(screenManager, skin, false, true);
        _popWhenCovered = true;

        lines = new Array<String>();
        outputLabel = new Label("", skin, "console");
        outputLabel.setAlignment(Align.bottomLeft);
        outputLabel.setWrap(true);
        scrollPane = new ScrollPane(outputLabel, skin, "console");

        inputField = new TextField("", skin, "console");
        inputField.setTextFieldListener(new TextField.TextFieldListener() {

            @Override
            public void keyTyped(TextField textField, char c)
            {
                // Enter submits. Every other typed key copies the field text into the draft slot,
                // even while a recalled entry is shown.
                if (c == '\r' || c == '\n') {
                    submitInput();
                } else {
                    saveCurrentInput();
                }
            }
        });
        inputField.setTextFieldFilter(new TextField.TextFieldFilter() {

            @Override
            public boolean acceptChar(TextField textField, char c) {
                // The backtick character is never inserted into the field.
                return c != '`';
            }
        });
        inputField.addListener(new ClickListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                // Returns true only for Up and Down, marking just those keys as handled.
                boolean result = true;
                if (keycode == Keys.UP) {
                    historyPrevious();
                } else if (keycode == Keys.DOWN) {
                    historyNext();
                } else {
                    result = false;
                }
                return result;
            }
        });
        history = new Array<String>();
        history.add("");
        historyIndex = 0;
        enterButton = new TextButton("Enter", skin, "console");
        enterButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                submitInput();
            }
        });
        Table container = getTable();
        container.row();
        container.add(scrollPane).colspan(2).fill().expand().align(4);   // bottom
        container.row();
        container.add(buildInputRow(skin)).fill().expandX();
        container.row();
        container.add().padBottom(960);

        refreshOutput();

    }

    private Table buildInputRow(Skin skin)
    {
        Table inputCombo = new Table();
        inputCombo.setBackground(skin.getDrawable("console-background"));
        inputCombo.row();
        inputCombo.add(new Label(">", skin));
        inputCombo.add(inputField).fill().expandX();

        Table inputRow = new Table();
        inputRow.row();
        inputRow.add(inputCombo).fill().expandX();
        inputRow.add(enterButton);
        return inputRow;
    }

    /**
     * Multi-line output is split so each line counts toward the cap. For example, 510 stored lines
     * plus a three-line result give 513 lines, and the oldest one is dropped.
     */
    private void appendOutput(String line)
    {
        lines.addAll(line.split("\n"));
        while (lines.size > 512) {
            lines.removeIndex(0);
        }
        refreshOutput();
    }

    private void submitInput()
    {
        // Blank or whitespace-only input is ignored and leaves the history untouched.
        String s = inputField.getText().trim();
        if (s.length() > 0) {
            Object result = ConsoleManager.process(s);
            // A Deferred result is printed when it fires, so its output may land after the output
            // of later commands.
            if (result instanceof Deferred) {
                ((Deferred)result).addCallback(new Callback() {
                    @Override
                    public Object call(Object result, Object... args) {
                        appendOutput(result.toString());
                        return result;
                    }
                });
            } else {
                appendOutput(result.toString());
            }

            // Update the history list
            history.set(history.size - 1, s);
            // The submitted text overwrites the draft slot and a new empty draft follows. For
            // example, ["a", ""] after submitting "b" becomes ["a", "b", ""] with historyIndex 2.
            history.add("");
            // Trimming removes the oldest entries, so the draft slot stays last.
            while (history.size > 128) {
                history.removeIndex(0);
            }
            historyIndex = history.size - 1;

            inputField.setText("");
        }
    }

    private void refreshOutput()
    {
        StringBuffer sb = new StringBuffer();
        boolean init = true;
        for (String s : lines) {
            if (init) {
                init = false;
            } else {
                sb.append("\n");
            }
            sb.append(s);
        }
        outputLabel.setText(sb.toString());
        // Validating before reading getMaxY makes the maximum reflect the new label height, so the
        // pane scrolls to the newest line.
        scrollPane.invalidate();
        scrollPane.validate();
        scrollPane.setScrollY(scrollPane.getMaxY());
    }

    public void historyPrevious()
    {
        // At the oldest entry the index stays at 0 and the field keeps its text; otherwise the
        // cursor is placed at the end of the recalled entry.
        historyIndex--;
        if (historyIndex < 0) {
            historyIndex = 0;
        } else {
            inputField.setText(history.get(historyIndex));
            inputField.setCursorPosition(inputField.getText().length());
        }
    }

    public void historyNext()
    {
        // Past the draft slot the index is clamped and the field is left as it is.
        historyIndex++;
        if (historyIndex >= history.size) {
            historyIndex = history.size - 1;
        } else {
            inputField.setText(history.get(historyIndex));
            inputField.setCursorPosition(inputField.getText().length());
        }
    }

    public void saveCurrentInput()
    {
        String s = inputField.getText();
        history.set(history.size - 1, s);
    }

    @Override
    public String getName()
    {
        return "ScreenConsole";
    }

    @Override
    public void show()
    {
        super.show();
        // Puts keyboard focus on the input field whenever the console is shown.
        stage.setKeyboardFocus(inputField);
    }

}
