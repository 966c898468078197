package com.belvivio.ui.screens.events;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.belvivio.ui.screens.IDescriptor;
import com.belvivio.ui.screens.Screen;
import com.belvivio.ui.screens.actions.ActionFactory;
import com.belvivio.util.Log;

import java.io.IOException;

/**
 * An event listener that adds an action to an actor.
 */
public class AddActionEventListener implements Screen.IEventListener {

    /**
     * Looked up by name when run() is called, not when attributes are applied, so the actor may be
     * created later.
     */
    public String _actorName = "";
    private ActionFactory _factory = null;

    @Override
    public IDescriptor[] getChildren() {
        return _factory != null ? new IDescriptor[]{_factory} : new IDescriptor[0];
    }

    @Override
    public Class[] getValidChildTypes() {
        return ActionFactory.FactoryType.getFactoryClasses();
    }

    @Override
    public void addChild(Screen screen, IDescriptor child, int index) {
        // Only one factory is held; adding another replaces the previous one, whatever the index.
        _factory = (ActionFactory)child;
    }

    @Override
    public void removeChild(Screen screen, IDescriptor child) {
        if (_factory == child) {
            _factory = null;
        }
    }

    @Override
    public void apply(Screen screen, String attribute) {
        // Actors are looked up at run time, so there's nothing to do here.
    }

    @Override
    public void run(Screen screen) {

        Actor actor = screen.getRawActor(_actorName);
        if (actor != null) {
            // Without a factory, as after removeChild, there is no action to create.
            Action action = _factory != null ? _factory.createAction(screen, actor) : null;
            if (action != null) {
                actor.addAction(action);
            }
            else {
                Log.warning("Unable to create action {0} for actor {1}.", _factory, _actorName);
            }
        }
        else {
            Log.warning("Unable to find actor: {0}", _actorName);
        }
    }

    @Override
    public void read(XmlReader.Element element) {
        _actorName = element.getAttribute("actor");
        // Only the first child element is read as the action factory; any other children are
        // ignored.
        _factory = ActionFactory.create(element.getChild(0));
    }

    @Override
    public XmlWriter write(XmlWriter xml) throws IOException {

        xml = xml.element("addAction");
        xml.attribute("actor", _actorName);
        // pop() closes the factory's own element, so the returned writer is still inside
        // addAction. A listener without a factory writes none.
        if (_factory != null) {
            _factory.write(xml).pop();
        }

        return xml;
    }

    @Override
    public String toString() {
        return "Add Action";
    }
}
