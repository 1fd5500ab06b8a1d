package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definition of schema 3: a revision and a list of experiments, each holding one value (a
 * variable's value or the code blocks to run), without rules or bucketing.
 */
public class SimpleActionDefinition extends ActionDefinition {
    private static final int SCHEMA = 3;
    private static final String REVISION = "revision";
    private static final String EXPERIMENTS = "experiments";

    private final int revision;
    private final List<ExperimentEntry> experiments;

    SimpleActionDefinition(int revision, List<ExperimentEntry> experiments) {
        this.revision = revision;
        this.experiments = Collections.unmodifiableList(new ArrayList<>(experiments));
    }

    public static SimpleActionDefinition fromJson(JSONObject json, AgentContext context) {
        try {
            List<ExperimentEntry> experiments = new ArrayList<>();
            JSONArray experimentsJson = json.optJSONArray(EXPERIMENTS);
            if (experimentsJson != null) {
                for (int i = 0; i < experimentsJson.length(); i++) {
                    experiments.add(ExperimentEntry.fromJson(experimentsJson.getJSONObject(i)));
                }
            }
            return new SimpleActionDefinition(json.optInt(REVISION, 0), experiments);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[1], SCHEMA);
        json.put(REVISION, revision);
        JSONArray experimentsJson = new JSONArray();
        for (ExperimentEntry experiment : experiments) {
            experimentsJson.put(experiment.toJson());
        }
        json.put(EXPERIMENTS, experimentsJson);
        return json;
    }

    @Override
    public int getType() {
        return revision;
    }

    @Override
    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (ExperimentEntry experiment : experiments) {
            names.add(experiment.getName());
        }
        return names;
    }

    /**
     * The actions of the code blocks of all experiments.
     */
    @Override
    public List<Action> getSteps() {
        List<Action> steps = new ArrayList<>();
        for (ExperimentEntry experiment : experiments) {
            if (experiment.getEvent() instanceof CodeBlockEvent) {
                for (CodeBlock block : ((CodeBlockEvent) experiment.getEvent()).getBlocks()) {
                    steps.addAll(block.body.actions);
                }
            }
        }
        return steps;
    }

    public List<ExperimentEntry> getExperiments() {
        return experiments;
    }

    // Rethrows a checked exception without declaring it, as ActionDefinition.fromJson does.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
