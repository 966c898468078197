/*
 * Drives the tournament panel inside a MainMenuScreen: a slider that fades in when a Tournament is
 * available, a countdown, a leaderboard and a flow for changing the player's name.
 * reloadTournaments requests the tournament list and then shows the slider, which loads the top
 * leaderboard. populateLeaderboard rebuilds the leaderboard table by cloning layout templates
 * taken from the screen's descriptors. The owning screen forwards UI events to handleEvent and
 * frame time to update. Network calls go through requestSync Deferreds, and any Throwable is shown
 * in an error dialog.
 */
package com.belvivio.glitterdeep.ui;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;
import com.belvivio.BaseGame;
import com.belvivio.glitterdeep.net.Leaderboard;
import com.belvivio.glitterdeep.net.Player;
import com.belvivio.glitterdeep.net.Tournament;
import com.belvivio.ui.screens.ScreenManager;
import com.belvivio.ui.screens.actors.ActorDescriptor;
import com.belvivio.ui.screens.actors.HorizontalGroupDescriptor;
import com.belvivio.ui.screens.actors.LabelDescriptor;
import com.belvivio.ui.screens.actors.TableDescriptor;
import com.belvivio.util.GameUtils;
import com.belvivio.util.Localization;
import com.belvivio.util.async.Callback;
import com.belvivio.util.async.Deferred;

public class TournamentPanel {

    /**
     * The Tournament last read from the deserializer. Leaderboard requests, the timer and the
     * dungeon selection screen all use it.
     */
    private Tournament tournament;
    private Leaderboard leaderboard;

    private Table tournamentSlider;

    private boolean panelOpen = false;

    private Label playerNameLabel;
    private Label timeLabel;

    private Table leaderboardTable;
    private ScrollPane leaderboardScroller;

    private MainMenuScreen screen;

    /**
     * Seconds accumulated since the timer label was last refreshed.
     */
    private float elapsed = 0f;

    /**
     * Templates from the screen's layout, each paired with its cell layout. Each Cell holds a
     * template's cell settings inside its parent, so actors built at runtime can be added with the
     * same layout through applyAll.
     */
    private TableDescriptor bracketDescriptor;
    private TableDescriptor.Cell bracketCell;

    private TableDescriptor rankEntryDescriptor;
    private TableDescriptor.Cell rankEntryCell;

    private HorizontalGroupDescriptor rewardDescriptor;
    private TableDescriptor.Cell rewardCell;

    private LabelDescriptor rankDescriptor;
    private TableDescriptor.Cell rankCell;

    private LabelDescriptor usernameDescriptor;
    private TableDescriptor.Cell usernameCell;

    private LabelDescriptor scoreDescriptor;
    private TableDescriptor.Cell scoreCell;

    private Button topButton;
    private Button meButton;

    public TournamentPanel(MainMenuScreen screen) {

        this.screen = screen;

        tournamentSlider = (Table)this.screen.getActor("tournamentSlider");
        tournamentSlider.setVisible(false);

        playerNameLabel = (Label)this.screen.getActor("playerName");
        timeLabel = (Label)this.screen.getActor("timeRemaining");

        leaderboardTable = (Table)this.screen.getActor("leaderboard");
        leaderboardScroller = (ScrollPane)this.screen.getActor("leaderboardScroller");

        bracketDescriptor = (TableDescriptor)this.screen.getActorDescriptor("bracket");
        TableDescriptor leaderboardTableDescriptor = (TableDescriptor)this.screen.getActorDescriptor("leaderboard");
        // The bracket's cell is taken from the "leaderboard" table descriptor and wrapped in a new
        // Cell; the other cells come straight from their parents' descriptors.
        bracketCell = new TableDescriptor.Cell(leaderboardTableDescriptor.cellDescriptorFor(bracketDescriptor));

        rankEntryDescriptor = (TableDescriptor)this.screen.getActorDescriptor("rankEntry");
        rankEntryCell = bracketDescriptor.cellDescriptorFor(rankEntryDescriptor);

        rewardDescriptor = (HorizontalGroupDescriptor)this.screen.getActorDescriptor("bracketReward");
        rewardCell = bracketDescriptor.cellDescriptorFor(rewardDescriptor);

        rankDescriptor = (LabelDescriptor)this.screen.getActorDescriptor("rank");
        rankCell = rankEntryDescriptor.cellDescriptorFor(rankDescriptor);

        usernameDescriptor = (LabelDescriptor)this.screen.getActorDescriptor("username");
        usernameCell = rankEntryDescriptor.cellDescriptorFor(usernameDescriptor);

        scoreDescriptor = (LabelDescriptor)this.screen.getActorDescriptor("score");
        scoreCell = rankEntryDescriptor.cellDescriptorFor(scoreDescriptor);

        // The group keeps the Top and Me buttons exclusive, which handleEvent relies on.
        ButtonGroup leaderboardButtons = new ButtonGroup();

        topButton = (Button)this.screen.getActor("leaderboardTop");
        leaderboardButtons.add(topButton);

        meButton = (Button)this.screen.getActor("leaderboardMe");
        leaderboardButtons.add(meButton);

        // Construction requires a Player to be deserialized already, since the name label is set
        // here.
        refreshPlayerName();
    }

    /**
     * Builds one reward group from the template. Only the first content item is shown; with no
     * content, the icon and quantity stay as the template set them.
     */
    private Actor buildRewardActor(Skin skin, Tournament.RankReward rankReward) {

        Group rewardGroup = (Group)this.screen.parseActor(rewardDescriptor);

        if(rankReward.content.length > 0) {

            Image rewardIcon = (Image)rewardGroup.findActor("rewardIcon");
            rewardIcon.setDrawable(skin.getDrawable(rankReward.content[0].icon));

            Label rewardQuantity = (Label)rewardGroup.findActor("rewardQuantity");
            rewardQuantity.setText(rankReward.content[0].localizedQuantity());
        }

        return rewardGroup;
    }

    /**
     * The "around_me" flag asks for entries near the player; without it the request carries only
     * the tournament id. The callback returns the value unchanged, so callbacks added later still
     * see it.
     */
    private Deferred loadLeaderboard(final boolean aroundMe) {

        Deferred deferred;

        if(aroundMe) {
            deferred = BaseGame.getInstance().getServerConnection().requestSync("tournament/leaderboard", "GET", new Object[] {
                    "id", tournament.id,
                    "around_me", 1,
            });
        } else {
            deferred = BaseGame.getInstance().getServerConnection().requestSync("tournament/leaderboard", "GET", new Object[] {
                    "id", tournament.id,
            });
        }

        deferred.addCallback(new Callback() {
            @Override
            public Object call(Object o, Object... args) {

                if(o instanceof Throwable) {
                    ConfirmScreen.showError(o);
                } else {
                    populateLeaderboard((Leaderboard)o, aroundMe);
                }

                return o;
            }
        });

        return deferred;
    }

    /**
     * Rebuilds the table, grouping entries into brackets. A new bracket row, holding a rank column
     * and that bracket's reward, starts each time the reward index changes between adjacent
     * entries. Example: if ranks 1 and 2 give index 0 and rank 3 gives index 1, entries 1, 2 and 3
     * produce two brackets, the first with two rows.
     */
    private void populateLeaderboard(Leaderboard leaderboard, boolean aroundMe) {

        this.leaderboard = leaderboard;

        Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
        // The leaderboard is kept even when no Player is loaded, but nothing is drawn.
        if(player == null) {
            return;
        }

        Label playerRecord = null;

        leaderboardTable.clear();

        // Parsed templates are not recorded in the screen while rows are built. Recording is set
        // back to true after the loop.
        ActorDescriptor.setRecordInScreenOnCreate(false);

        Skin skin = this.screen.getSkin();

        // Starts at -1 so that the first entry with a reward index of 0 or more opens a bracket
        // and sets rankContainer.
        int currentRewardIndex = -1;
        Table rankContainer = null;

        for(Leaderboard.Entry entry : leaderboard.entries) {

            int newRewardIndex = tournament.rankRewardIndexFor(entry.rank);

            if(newRewardIndex != currentRewardIndex) {

                currentRewardIndex = newRewardIndex;

                leaderboardTable.row();

                Table bracketTable = (Table)this.screen.parseActor(bracketDescriptor);
                // The template children are cleared so that only the actors added below end up in
                // the bracket and rank tables.
                bracketTable.clear();

                rankContainer = (Table)this.screen.parseActor(rankEntryDescriptor);
                rankContainer.clear();

                rankEntryCell.applyAll(this.screen, bracketTable.add(rankContainer));

                Actor rewardActor = buildRewardActor(skin, tournament.rewards[currentRewardIndex]);
                rewardCell.applyAll(this.screen, bracketTable.add(rewardActor));

                bracketCell.applyAll(this.screen, leaderboardTable.add(bracketTable));
            }

            rankContainer.row();

            Label rankLabel = (Label)this.screen.parseActor(rankDescriptor);
            rankLabel.setText(GameUtils.localize(entry.rank) + ".");
            rankCell.applyAll(this.screen, rankContainer.add(rankLabel));

            Label usernameLabel = (Label)this.screen.parseActor(usernameDescriptor);
            usernameLabel.setText(entry.player_name);
            usernameCell.applyAll(this.screen, rankContainer.add(usernameLabel));

            Label scoreLabel = (Label)this.screen.parseActor(scoreDescriptor);
            scoreLabel.setText(GameUtils.localize(entry.score));
            scoreCell.applyAll(this.screen, rankContainer.add(scoreLabel));

            // The player's own row is drawn in the green label style. In around-me mode its
            // username label is kept as the scroll target, and the last match wins.
            if(entry.player_id == player.id) {

                Label.LabelStyle labelStyle = skin.get("museo-plain-med-green", Label.LabelStyle.class);

                rankLabel.setStyle(labelStyle);
                usernameLabel.setStyle(labelStyle);
                scoreLabel.setStyle(labelStyle);

                if(aroundMe) {

                    playerRecord = usernameLabel;
                }
            }
        }

        ActorDescriptor.setRecordInScreenOnCreate(true);

        if(playerRecord != null) {
            Pool<Vector2> vector2Pool = Pools.get(Vector2.class);

            Vector2 pos = vector2Pool.obtain();
            Vector2 size = vector2Pool.obtain();

            // validate lays out the scroller first so that positions are current. The label's
            // origin is then converted into leaderboardTable coordinates, and the scroller scrolls
            // to make that area visible. The pooled vectors are returned afterwards.
            leaderboardScroller.validate();
            pos.set(0, 0);
            playerRecord.localToAscendantCoordinates(leaderboardTable, pos);
            size.set(playerRecord.getWidth(), playerRecord.getHeight());

            leaderboardScroller.scrollTo(pos.x, pos.y, size.x, size.y);

            vector2Pool.free(pos);
            vector2Pool.free(size);
        }
    }

    /**
     * Does nothing when no Tournament is deserialized.
     */
    private void showTournamentSlider() {

        tournament = BaseGame.getInstance().getDeserializer().findFirst(Tournament.class);

        if(tournament != null) {
            tournamentSlider.setVisible(true);

            // The zero-length fade-out drops alpha to zero at once, so the half-second fade-in
            // starts from transparent.
            tournamentSlider.addAction(Actions.fadeOut(0f));
            tournamentSlider.addAction(Actions.fadeIn(0.5f));

            // Checks the Top button and loads the top leaderboard.
            topButton.setChecked(true);
            loadLeaderboard(false);
        }
    }

    /**
     * The flag flips after the event, so it records the state the screen was just asked to show.
     * reloadTournaments resets it to closed.
     */
    private void togglePanel() {

        if(panelOpen) {
            screen.fireEvent("hideTournamentPanel");
        } else {
            screen.fireEvent("showTournamentPanel");
        }

        panelOpen = !panelOpen;
    }

    private void refreshPlayerName() {

        Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);

        // Requires a deserialized Player.
        playerNameLabel.setText(player.name);
    }

    private void updateTimer() {

        if(tournament != null) {
            String timeStr = GameUtils.formatTime(tournament.secondsRemaining());
            timeLabel.setText(timeStr);
        }
    }

    /**
     * An error from the chain shows a dialog; any other value refreshes the name label from the
     * Player.
     */
    private void promptChangeName() {

        requestNewName().addCallback(new Callback() {
            @Override
            public Object call(Object o, Object... args) {

                if(o instanceof Throwable) {
                    ConfirmScreen.showError(o);
                } else {
                    refreshPlayerName();
                }

                return null;
            }
        });
    }

    /**
     * Opens an input dialog prefilled with the current name. A non-null result is sent to
     * "player/set_name", and that request's Deferred is returned from the callback; a null result
     * sends nothing.
     */
    private Deferred requestNewName() {

        Player player = BaseGame.getInstance().getDeserializer().findFirst(Player.class);
        ScreenManager sm = BaseGame.getInstance().getScreenManager();

        InputDialogScreen inputDialogScreen = new InputDialogScreen(sm, BaseGame.getInstance().getSkin(), Localization.get("SET_NAME_TITLE"), Localization.get("SET_NAME_MESSAGE"), player.name);
        sm.pushScreen(inputDialogScreen, true);

        Deferred deferred = inputDialogScreen.getResult();

        deferred.addCallback(new Callback() {
            @Override
            public Object call(Object o, Object... args) {

                if(o != null) {
                    return BaseGame.getInstance().getServerConnection().requestSync("player/set_name", "POST",
                            new Object[] {
                                    "name", (String)o,
                            });
                }

                return null;
            }
        });

        return deferred;
    }

    /**
     * Resets the panel state to closed, fires "resetTournamentPanel" and hides the slider before
     * asking for the list. On success the slider is shown from whatever Tournament the
     * deserializer then holds.
     */
    public void reloadTournaments() {

        panelOpen = false;
        screen.fireEvent("resetTournamentPanel");
        tournamentSlider.setVisible(false);

        BaseGame.getInstance().getServerConnection().requestSync("tournament/list", "GET", new Object[] {}).addCallback(new Callback() {
            @Override
            public Object call(Object o, Object... args) {

                if(o instanceof Throwable) {
                    ConfirmScreen.showError(o);
                } else {
                    showTournamentSlider();
                }

                return null;
            }
        });
    }

    /**
     * Refreshes the countdown about once a second: once elapsed passes 1, its whole seconds are
     * subtracted. Example: 1.02 leaves 0.02. A single frame of 2.5 seconds starting from 0 leaves
     * 0.5 and still refreshes only once.
     */
    public void update(float delta) {

        elapsed += delta;

        if(elapsed > 1f) {
            elapsed -= (int)elapsed;
            updateTimer();
        }
    }

    public void handleEvent(String eventName) {
        if("onToggleTournamentPanel".equals(eventName)) {
            togglePanel();
        } else if("onLeaderboardTop".equals(eventName) && topButton.isChecked()) {
            // The button group unchecks the other button, which fires its event too; only the
            // checked button loads.
            loadLeaderboard(false);
        } else if("onLeaderboardMe".equals(eventName) && meButton.isChecked()) {
            loadLeaderboard(true);
        } else if("onEnterTournament".equals(eventName)) {
            // The panel is toggled before the dungeon selection screen is pushed with the current
            // tournament.
            togglePanel();
            ScreenManager sm = BaseGame.getInstance().getScreenManager();
            sm.pushScreen(new DungeonSelectionScreen(tournament, sm, BaseGame.getInstance().getSkin()), true);
        } else if("onChangeName".equals(eventName)) {
            promptChangeName();
        }
    }
}
