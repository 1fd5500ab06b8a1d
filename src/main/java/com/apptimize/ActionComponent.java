/*
 * Component that carries one Action. attachRules appends the action to the caller's list, and
 * writeBody copies the action's JSON keys into the component's own JSON object at the top level
 * rather than nesting them.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component that changes the app's views through an action.
 */
public class ActionComponent extends Component {
    private final Action action;

    public ActionComponent(Action action, Targeting targeting, Trigger trigger) {
        super(targeting, trigger);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public void attachRules(List<Action> actions) {
        actions.add(action);
    }

    /**
     * The action's fields stand beside the component's own.
     */
    @Override
    protected void writeBody(JSONObject json) throws JSONException {
        JSONObject actionJson = action.toJson();
        // Every key of the action's JSON is copied. A key that json already holds under the same
        // name is replaced by put.
        Iterator<String> keys = actionJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            json.put(key, actionJson.get(key));
        }
    }

    @Override
    public String getType() {
        return stringTable[0];
    }
}
