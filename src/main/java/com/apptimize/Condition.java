/*
 * Parses targeting conditions from JSON into a tree of immutable Condition objects and evaluates
 * them against a RuleContext using three-valued logic, where null means the result could not be
 * decided. fromJson chooses a value provider from the JSON and picks the value layout from the
 * operator's ValueType. evaluate sends each node to a type-specific evaluator, and grouping
 * operators recurse into their children. The same tree can be written back with toJson, filtered
 * by match result, or walked by collectKeys to turn key-provider variables into URLs. The static
 * string table and operator-type map are filled once in static initializers, and instances are
 * never reassigned after construction.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    // Obfuscated string table, decoded once at class load
    private static final String[] STRINGS = new String[90];
    static {
        // Each entry is passed through decode once at class load, so later lookups by index cost
        // nothing and return interned strings.
        for (int index = 0; index < STRINGS.length; index++) {
            STRINGS[index] = decode("");
        }
    }

    final static String TAG = Condition.class.getSimpleName();
    public static boolean disabled;

    /**
     * Maps each operator to the layout of its value. The layout decides which JSON field fromJson
     * reads, how toJson writes the value back, and which evaluator evaluate dispatches to. An
     * operator missing from this map gets ValueType.UNKNOWN from getOperatorType, and evaluate
     * then always returns null for it.
     */
    private static final Map<Operator, ValueType> operatorTypes = new HashMap<>();
    static {
        operatorTypes.put(Operator.EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.MATCHES_REGEX, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_THAN_OR_EQUAL, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN_OR_EQUAL, ValueType.SINGLE);
        operatorTypes.put(Operator.BOOLEAN_EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.MATCHES_MAP, ValueType.MAP);
        operatorTypes.put(Operator.IS_IN, ValueType.LIST);
        operatorTypes.put(Operator.IS_NOT_IN, ValueType.LIST);
        operatorTypes.put(Operator.SET_INTERSECTS, ValueType.SET);
        operatorTypes.put(Operator.ALL_OF, ValueType.GROUP);
        operatorTypes.put(Operator.ANY_OF, ValueType.GROUP);
        operatorTypes.put(Operator.NOT, ValueType.GROUP);
        operatorTypes.put(Operator.EXISTS, ValueType.GROUP);
        operatorTypes.put(Operator.NOT_EXISTS, ValueType.GROUP);
        operatorTypes.put(Operator.VALUE_MISSING, ValueType.OBJECT);
        operatorTypes.put(Operator.VALUE_PRESENT, ValueType.OBJECT);
        operatorTypes.put(Operator.KEY_DEFINED, ValueType.OBJECT);
        operatorTypes.put(Operator.KEY_UNDEFINED, ValueType.OBJECT);
        operatorTypes.put(Operator.OPERATOR_KNOWN, ValueType.OBJECT);
        operatorTypes.put(Operator.OPERATOR_UNKNOWN, ValueType.OBJECT);
    }

    /**
     * Comes from the operator when parsing and is never changed afterwards, so it always agrees
     * with operatorTypes for that operator.
     */
    private ValueType type;
    private Provider provider;
    private Operator operator;
    /**
     * Its runtime shape depends on type. GROUP holds an unmodifiable List of Condition that may
     * contain nulls, LIST holds a List of String, Number or null, SET holds a Set of String, MAP
     * holds a Map with String keys, and SINGLE or OBJECT holds a String, a Number or null.
     */
    private Object value;
    private AgentContext source;

    private Condition(ValueType type, Provider provider, Operator operator, Object value, AgentContext source) {
        this.type = type;
        this.provider = provider;
        this.operator = operator;
        this.value = value;
        this.source = source;
    }

    /**
     * Builds one node and, for group operators, its whole subtree, reusing the same source for
     * every child. Any failure, including a checked JSONException, is rethrown unchanged through
     * sneakyThrow, so callers see it even though the signature declares nothing.
     */
    public static Condition fromJson(JSONObject json, AgentContext source) {
        try {
            // The provider lookups run in a fixed order and each one that is present overwrites
            // the last. If several keys are present, the key provider wins over context, context
            // over constant, constant over path, and path over rule.
            Provider cProvider = null;
            String rule = json.optString(STRINGS[73], null);
            if (rule != null) {
                cProvider = new RuleProvider(rule);
            }
            String path = json.optString(STRINGS[70], null);
            if (path != null) {
                cProvider = new PathProvider(path);
            }
            String constant = json.optString(STRINGS[79], null);
            if (constant != null) {
                cProvider = new ConstantProvider(constant);
            }
            String context = json.optString(STRINGS[81], null);
            if (context != null) {
                cProvider = new ContextProvider(context, source);
            }
            String key = json.optString(STRINGS[72], null);
            if (key != null) {
                cProvider = new KeyProvider(key);
            }

            Object val = null;
            // optString without a default yields an empty string when the field is absent. That
            // name is passed on to Operator.fromString, and the type then comes from whatever
            // operator it returns.
            String operatorStr = json.optString(STRINGS[76]);
            Operator operator = parseOperator(operatorStr);

            ValueType type = getOperatorType(operator);
            if (type == ValueType.GROUP) {
                // json_group
                JSONArray groupJSON = json.optJSONArray(STRINGS[78]);
                if (groupJSON == null) {
                    val = null;
                } else {
                    List<Condition> group = new ArrayList<>();
                    for (int i = 0; i != groupJSON.length(); ++i) {
                        Condition curr;
                        try {
                            // A child that fails to parse is stored as null rather than failing
                            // the whole group. The group evaluators then treat that slot as
                            // undetermined.
                            curr = Condition.fromJson(groupJSON.getJSONObject(i), source);
                        } catch (Exception e) {
                            curr = null;
                        }
                        group.add(curr);
                    }
                    val = Collections.unmodifiableList(group);
                }
            } else if (type == ValueType.LIST) {
                // json_list
                JSONArray listJSON = json.optJSONArray(STRINGS[71]);
                if (listJSON == null) {
                    val = null;
                } else {
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i != listJSON.length(); ++i) {
                        Object curr;
                        if (listJSON.isNull(i)) {
                            curr = null;
                        } else {
                            Object maybeStr = listJSON.get(i);
                            // Only strings and numbers are kept as list members. Any other JSON
                            // value, such as a nested object or a boolean, becomes a null entry,
                            // and evaluateList reads a null entry as an undetermined comparison.
                            if (maybeStr instanceof String || maybeStr instanceof Number) {
                                curr = listJSON.get(i);
                            } else {
                                curr = null;
                            }
                        }
                        list.add(curr);
                    }
                    val = Collections.unmodifiableList(list);
                }
            } else if (type == ValueType.SET && operator == Operator.SET_INTERSECTS) {
                // json_set
                JSONArray setJSON = json.optJSONArray(STRINGS[74]);
                if (setJSON == null) {
                    val = null;
                } else {
                    // Elements are stored as strings, so numeric members are turned into text with
                    // toString. For example, 5 becomes "5" and 5.0 becomes "5.0", and these then
                    // only intersect with found sets that hold exactly that text.
                    Set<String> set = new HashSet<>();
                    for (int i = 0; i != setJSON.length(); ++i) {
                        String curr;
                        if (setJSON.isNull(i)) {
                            curr = null;
                        } else {
                            Object maybeStr = setJSON.get(i);
                            if (maybeStr instanceof String) {
                                curr = (String) setJSON.get(i);
                            } else if (maybeStr instanceof Integer){
                                curr = setJSON.get(i).toString();
                            } else if (maybeStr instanceof Number) {
                                curr = setJSON.get(i).toString();
                            } else {
                                curr = null;
                            }
                        }
                        set.add(curr);
                    }
                    val = Collections.unmodifiableSet(set);
                }
            } else if (type == ValueType.MAP && operator == Operator.MATCHES_MAP) {
                // json_map
                JSONObject mapJSON = json.optJSONObject(STRINGS[80]);
                if (mapJSON == null) {
                    val = null;
                } else {
                    // Entries whose keys are not strings are dropped before the map is wrapped,
                    // which matches the Map of String to Object cast in toJson and
                    // evaluateMapList.
                    Map<?, ?> map = ReflectionUtils.filterByKeyType(JsonUtils.toMap(mapJSON), String.class);
                    val = Collections.unmodifiableMap(map);
                }
            } else if (type == ValueType.SINGLE || type == ValueType.OBJECT) {
                if (json.isNull(STRINGS[77])) {
                    val = null;
                } else {
                    Object maybeStr = json.get(STRINGS[82]);
                    if (maybeStr instanceof String || maybeStr instanceof Number) {
                        val = maybeStr;
                    } else {
                        val = null;
                    }
                }
            } else {
                ApptimizeLog.debug(TAG, STRINGS[84]);
                val = json.opt(STRINGS[83]);
            }

            // Only the rule, path and context strings are counted here. A JSON object that carries
            // more than one of those three fails, even though a provider was already chosen above.
            int nonNullCount = ReflectionUtils.countNonNull(rule, path, context, null);
            if (nonNullCount > 1) {
                throw new JSONException(STRINGS[75]);
            }

            return new Condition(type, cProvider, operator, val, source);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes the provider fields first, then the operator name, then the value under a field that
     * depends on type. This mirrors the branches of fromJson, so a parsed tree can be written back
     * out in the same shape.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (provider != null) {
            provider.toJson(json);
        }
        json.put(STRINGS[55], operatorName(operator));
        // A null value writes only the provider and operator fields. This happens when the
        // expected JSON field was missing or held a value type that was rejected.
        if (this.value == null) {
            return json;
        }
        if (type == ValueType.GROUP) {
            // json_group
            @SuppressWarnings("unchecked")
            List<Condition> group = (List<Condition>) this.value;
            JSONArray arr = new JSONArray();
            for (Condition subCond : group) {
                // Children that failed to parse are written as JSON null, so the positions of the
                // other children in the array stay the same.
                if (subCond == null) {
                    arr.put(JSONObject.NULL);
                } else {
                    arr.put(subCond.toJson());
                }
            }
            json.put(STRINGS[59], arr);
        } else if (type == ValueType.LIST) {
            // json_list
            @SuppressWarnings("unchecked")
            List<Object> valarray = (List<Object>) this.value;
            JSONArray arr = new JSONArray();
            for (Object i : valarray) {
                arr.put(i);
            }
            json.put(STRINGS[60], arr);
        } else if (type == ValueType.SET) {
            // json_set
            @SuppressWarnings("unchecked")
            Set<Object> valarray = (Set<Object>) this.value;
            JSONArray arr = new JSONArray();
            for (Object i : valarray) {
                arr.put(i);
            }
            json.put(STRINGS[56], arr);
        } else if (type == ValueType.MAP && operator == Operator.MATCHES_MAP) {
            // json_map
            @SuppressWarnings("unchecked")
            final Map<String, Object> valMap = (Map<String, Object>) this.value;
            json.put(STRINGS[57], new JSONObject(valMap));
        } else {
            // Covers SINGLE, OBJECT and UNKNOWN types, whose value is a scalar or whatever opt
            // returned for an unrecognised operator.
            json.put(STRINGS[58], this.value);
        }
        return json;
    }

    /**
     * Serializes each condition in order.
     */
    public static JSONArray toJsonArray(List<Condition> list) throws JSONException {
        JSONArray res = new JSONArray();
        for (Condition cond : list) {
            res.put(cond.toJson());
        }
        return res;
    }

    // Used as a helper in toJsonArrayIfMatched
    public JSONObject toJsonIfMatched(RuleContext data) throws JSONException {
        // Only single-value and list conditions are reported. The condition itself is not
        // evaluated here; the value the provider currently yields is added next to the serialized
        // condition.
        if (type != ValueType.SINGLE && type != ValueType.LIST) {
            return null;
        }
        JSONObject json = toJson();
        // fetchValue is safe to call here because the type check above already limits it to SINGLE
        // and LIST.
        json.put(STRINGS[39], provider != null ? fetchValue(data) : null);
        return json;
    }

    /**
     * Only an explicit true counts as a match. Conditions that evaluate to false or to null
     * (undetermined) are both left out.
     */
    public static Set<Condition> filterMatching(List<Condition> conditions, RuleContext data) {
        Set<Condition> ret = new HashSet<>();
        for (Condition cond : conditions) {
            Boolean matched = cond.evaluate(data);
            if (matched != null && matched) {
                ret.add(cond);
            }
        }
        return ret;
    }

    /**
     * The complement of filterMatching, so it holds both false and undetermined conditions.
     * Condition does not override equals or hashCode, so removeAll works by object identity, and a
     * condition listed twice appears once.
     */
    public static Set<Condition> filterNotMatching(List<Condition> conditions, RuleContext data) {
        Set<Condition> ret = new HashSet<>(conditions);
        ret.removeAll(filterMatching(conditions, data));
        return ret;
    }

    public static JSONArray toJsonArrayIfMatched(Collection<Condition> collection, RuleContext data) throws JSONException {
        JSONArray ret = new JSONArray();
        for(Condition cond : collection) {
            JSONObject json = cond.toJsonIfMatched(data);
            if (json != null){
                ret.put(json);
            }
        }
        return ret;
    }

    /**
     * Returns true, false, or null when the answer cannot be decided. GROUP nodes combine their
     * children, while SINGLE, LIST, SET and MAP nodes fetch a value from the provider and compare
     * it with the stored value. OBJECT nodes test the lookup table itself.
     */
    public Boolean evaluate(final RuleContext data) {
        Boolean result;
        if (type == ValueType.UNKNOWN) {
            ApptimizeLog.debug(TAG, STRINGS[87]);
            result = null;
        } else if (type == ValueType.GROUP) {
            result = evaluateGroup(data);
        } else if (type == ValueType.SINGLE || type == ValueType.LIST || type == ValueType.MAP || type == ValueType.SET) {
            if(provider == null) {
                ApptimizeLog.info(TAG, STRINGS[86]);
                result = null;
            } else {
                // The provider decides whether strings are compared as version numbers.
                // compareStrings then uses compareVersions instead of case-insensitive equality.
                boolean asVersions = provider.comparesAsVersions(data);
                Object fetched = fetchValue(data);
                // A missing value makes the result undetermined for every operator. So, for
                // example, IS_NOT_IN with no value to test gives null rather than true.
                if (fetched == null) {
                    result = null;
                } else if (type == ValueType.SINGLE) {
                    result = evaluateSingle(fetched, asVersions);
                } else if (type == ValueType.LIST) {
                    result = evaluateList(fetched, asVersions);
                } else if (type == ValueType.SET) {
                    result = evaluateSet(fetched);
                } else {
                    result = evaluateMapList(fetched);
                }
            }
        } else if (type == ValueType.OBJECT) {
            // OBJECT operators use no provider; their stored string is treated as a key or
            // operator name and tested against the lookup.
            result = evaluateWithSource(data.getLookup());
        } else {
            ApptimizeLog.error(TAG, STRINGS[85] + type);
            result = null;
        }
        return result;
    }

    /**
     * Only valid for SINGLE nodes. The IllegalStateException guards against being called from the
     * wrong branch of evaluate.
     */
    private Boolean evaluateSingle(Object ground, boolean asVersions) {
        if(type != ValueType.SINGLE) {
            throw new IllegalStateException();
        }
        if (ground == null) {
            ApptimizeLog.debug(TAG, STRINGS[21]);
            return null;
        }
        return compareObjects(ground, operator, value, asVersions);
    }

    /**
     * First tries to bring a number and a string to a common numeric type, then compares by the
     * runtime type of found. For example, found 5 (Integer) with desired "5.0" parses desired to
     * 5.0, and EQUALS goes through compareDoubles and gives true. Pairs that still don't match in
     * type give null.
     */
    private static Boolean compareObjects(Object found, Operator op, Object desired, boolean asVersions) {
        if (found == null) {
            return null;
        }
        // The coercion is attempted silently; if parsing fails, desired stays a string and the
        // type check below returns null with a warning.
        if ((found instanceof Number) && (desired instanceof String)) {
            try {
                final String s = (String) desired;
                desired = Double.valueOf(s);
            } catch (NumberFormatException e) {
                /* not a number */
            }
        }
        // For example, found "42" with desired 42 becomes 42.0 and is compared numerically. Found
        // "abc" stays a string and falls into the string branch, where the type mismatch gives
        // null.
        if ((found instanceof String) && (desired instanceof Number)) {
            try {
                final String s = (String) found;
                found = Double.valueOf(s);
            } catch (NumberFormatException e) {
                /* not a number */
            }
        }
        Boolean result;
        if (found instanceof String) {
            if (desired == null) {
                ApptimizeLog.warning(TAG, STRINGS[11]);
                result = null;
            } else if (!(desired instanceof String)) {
                ApptimizeLog.warning(TAG, STRINGS[4] + desired + STRINGS[10] + desired.getClass() + STRINGS[13]);
                result = null;
            } else {
                final String dataString = (String) found;
                final String valString = (String) desired;
                result = compareStrings(dataString, op, valString, asVersions);
            }
        } else if (found instanceof Number) {
            if(desired == null) {
                ApptimizeLog.warning(TAG, STRINGS[6]);
                result = null;
            } else if (!(desired instanceof Number)) {
                ApptimizeLog.warning(TAG, STRINGS[9] + desired + STRINGS[5] + desired.getClass() + STRINGS[3]);
                result = null;
            } else {
                final double ground = ((Number) found).doubleValue();
                final double desired2 = ((Number) desired).doubleValue();
                result = compareDoubles(ground, op, desired2);
            }
        } else if (found instanceof Boolean && desired == null) {
            if (op == Operator.BOOLEAN_EQUALS) {
                result = (Boolean) found;
            } else {
                result = null;
            }
        } else if (found instanceof Boolean) {
            if (!(desired instanceof String)) {
                result = null;
            } else {
                boolean parsedBool;
                if (desired.equals(STRINGS[12])) {
                    parsedBool = true;
                } else if (desired.equals(STRINGS[7])) {
                    parsedBool = false;
                } else {
                    ApptimizeLog.warning(TAG, STRINGS[8] + desired);
                    return null;
                }
                final boolean typedBool_ground = (boolean) found;
                result = compareBooleans(typedBool_ground, op, parsedBool);
            }
        } else {
            result = null;
        }
        return result;
    }

    private static Boolean compareBooleans(boolean found, Operator op, boolean desired) {
        ApptimizeLog.verbose(TAG, STRINGS[37] + operatorName(op) + STRINGS[38] + found + STRINGS[35] + desired);
        if (op != Operator.EQUALS) {
            ApptimizeLog.warning(TAG, STRINGS[36] + op);
            return null;
        } else {
            return (found == desired);
        }
    }

    /**
     * Uses an absolute tolerance of 1e-8 instead of exact equality. For example, found 3.0 and
     * desired 3.000000001 give a delta of -1e-9, so EQUALS is true and LESS_THAN is false because
     * delta is not below -epsilon. Operators that are not numeric leave the result null.
     */
    private static Boolean compareDoubles(double found, Operator op, double desired) {
        ApptimizeLog.verbose(TAG, STRINGS[2] + operatorName(op) + STRINGS[0] + found + STRINGS[1] + desired);
        double delta = found - desired;
        double epsilon = 1e-8;
        Boolean res = null;
        if (op == Operator.EQUALS) {
            res = (Math.abs(delta) < epsilon);
        } else if (op == Operator.NOT_EQUALS) {
            res = (Math.abs(delta) > epsilon);
        } else if (op == Operator.GREATER_THAN) {
            res = (delta > epsilon);
        } else if (op == Operator.GREATER_THAN_OR_EQUAL) {
            res = (delta > -epsilon);
        } else if (op == Operator.LESS_THAN) {
            res = (delta < -epsilon);
        } else if (op == Operator.LESS_THAN_OR_EQUAL) {
            res = (delta < epsilon);
        }
        return res;
    }

    /**
     * Regex operators work the same in both modes. Otherwise plain strings support only EQUALS and
     * NOT_EQUALS, compared case-insensitively, and every ordering operator gives null unless
     * asVersions is set.
     */
    private static Boolean compareStrings(String found, Operator op, String desired, boolean asVersions) {
        Boolean result = null;
        ApptimizeLog.verbose(TAG, STRINGS[53] + operatorName(op) + STRINGS[51] + found + STRINGS[52] + desired);

        if (op == Operator.MATCHES_REGEX) {
            result = matchesRegex(found, desired);
        } else if (op == Operator.NOT_MATCHES_REGEX) {
            final Boolean isThere = matchesRegex(found, desired);
            if (isThere == null) {
                result = null;
            } else {
                result = !isThere;
            }
        } else {
            if (!asVersions) {
                if (op == Operator.EQUALS) {
                    result = (found.toLowerCase().equals(desired.toLowerCase()));
                } else if (op == Operator.NOT_EQUALS) {
                    result = !(found.toLowerCase().equals(desired.toLowerCase()));
                }
            } else {
                // Parts that don't parse as int, including numbers beyond int range, raise
                // NumberFormatException inside compareVersions, and that is reported as an
                // undetermined result.
                try {
                    if (op == Operator.EQUALS) {
                        result = (compareVersions(found, desired) == 0);
                    } else if (op == Operator.NOT_EQUALS) {
                        result = (compareVersions(found, desired) != 0);
                    } else if (op == Operator.GREATER_THAN) {
                        result = (compareVersions(found, desired) > 0);
                    } else if (op == Operator.GREATER_THAN_OR_EQUAL) {
                        result = (compareVersions(found, desired) >= 0);
                    } else if (op == Operator.LESS_THAN) {
                        result = (compareVersions(found, desired) < 0);
                    } else if (op == Operator.LESS_THAN_OR_EQUAL) {
                        result = (compareVersions(found, desired) <= 0);
                    }
                } catch (NumberFormatException e) {
                    ApptimizeLog.verbose(TAG, STRINGS[54], e);
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * The pattern must match the whole found string, ignoring case. An invalid pattern is logged
     * and gives null instead of throwing.
     */
    private static Boolean matchesRegex(final String found, final String desired) {
        final Boolean ret;
        try {
            final Pattern patt = Pattern.compile(desired, Pattern.CASE_INSENSITIVE);
            final Matcher matcher = patt.matcher(found);
            ret = matcher.matches();
        } catch(PatternSyntaxException e) {
            ApptimizeLog.error(TAG, STRINGS[20] + desired);
            return null;
        }
        return ret;
    }

    /**
     * Walks group nodes depth-first, skipping children that failed to parse. Each leaf with a key
     * provider adds its resolved URL, and empty strings are dropped.
     */
    private void collectKeysInto(Set<String> storage, RuleContext data) {
        if (value != null && type == ValueType.GROUP) {
            @SuppressWarnings("unchecked")
            final List<Condition> conds = (List<Condition>) value;
            for (Condition i: conds) {
                if (i == null) {
                    continue;
                }
                i.collectKeysInto(storage, data);
            }
            return;
        }
        final String key = resolveKey(data);
        if (key != null && "".compareTo(key) != 0) {
            storage.add(key);
        }
    }

    /**
     * Works only for key providers; every other node gives null. The key names a state variable
     * whose text is used as a URL template. If the variable is missing, SdkException is thrown,
     * unchecked, through sneakyThrow.
     */
    private String resolveKey(RuleContext data) {
        try {
            if (!(provider instanceof KeyProvider)) {
                return null;
            }
            final String keyName = KeyProvider.getKey((KeyProvider) provider);
            String key = null;
            if (keyName != null) {
                key = (String) data.getState().getVariables().get(keyName);
            }
            if (key == null) {
                throw new SdkException(STRINGS[69]);
            }
            // The revision is appended as a query parameter on the resolved URL.
            return buildUrl(key, data.getPlaceholderValues(), data.getRevision());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns null when any placeholder has no value in symbolTable. A malformed result makes new
     * URL throw MalformedURLException, which is rethrown without being declared.
     */
    public static String buildUrl(String url, Map<String, Object> symbolTable, int anonId) {
        try {
            final String newUrl = substitutePlaceholders(url, symbolTable);
            if (newUrl == null) {
                return null;
            }
            URL newURL = new URL(newUrl);
            final URL url2 = appendQuery(newURL, STRINGS[24], Integer.toString(anonId));
            return url2.toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Replaces each placeholder found by the table's pattern with the URL-encoded value of its
     * group(1) key. It returns null as soon as one key has no value, so a partly substituted URL
     * is never returned.
     */
    static String substitutePlaceholders(String url, Map<String, Object> symbolTable) {
        try {
            String ret = url;
            Pattern patt = Pattern.compile(STRINGS[62]);
            Matcher matcher = patt.matcher(ret);
            while (matcher.find()) {
                final String key = matcher.group(1);
                final Object valveObj = symbolTable.get(key);
                if (valveObj == null) {
                    return null;
                }
                final String newValue = URLEncoder.encode(valveObj.toString(), STRINGS[61]);
                ret = matcher.replaceFirst(newValue); // no backslashing will happen, it's fine
                // After each replacement the matcher is rebuilt on the new string, and its region
                // starts just past the inserted text. An encoded value is therefore never scanned
                // again for placeholders.
                final int startOfRest = matcher.start(0) + newValue.length();
                matcher = patt.matcher(ret);
                matcher.region(startOfRest, ret.length());
            }
            return ret;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Both key and value are URL-encoded and appended to the full text of the URL, which is then
     * parsed again so a malformed result fails here.
     */
    static URL appendQuery(URL url, String key, String val) {
        try {
            final String queryMark;
            final String origQuery = url.getQuery();
            if (origQuery == null || origQuery.length() == 0) {
                queryMark = "";
            } else {
                queryMark = "";
            }
            final String newPart = queryMark
                    + URLEncoder.encode(key.toString(), STRINGS[33])
                    + ""
                    + URLEncoder.encode(val.toString(), STRINGS[34]);
            return new URL(url.toString() + newPart);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The checked exceptions in the signature can come from resolveKey and buildUrl, which throw
     * them undeclared through sneakyThrow.
     */
    public Set<String> collectKeys(RuleContext data) throws MalformedURLException, UnsupportedEncodingException, SdkException {
        final HashSet<String> ret = new HashSet<>();
        collectKeysInto(ret, data);
        return ret;
    }

    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Walks the matches of both strings in step, parsing each as an int. A side that has run out
     * of matches counts as 0, so match sequences 1,2 and 1,2,0 compare equal. For 1,2 against 1,10
     * it returns -1 at the second step. The loop ends once neither side finds another match.
     */
    static int compareVersions(String lhs, String rhs) {
        @SuppressWarnings("ConstantConditions")
        Matcher lhsMatch = versionPattern.matcher(lhs);
        @SuppressWarnings("ConstantConditions")
        Matcher rhsMatch = versionPattern.matcher(rhs);
        boolean lFound = true;
        boolean rFound = true;
        while (lFound || rFound) {
            int l = 0;
            int r = 0;
            if (lFound = lhsMatch.find()) l = Integer.parseInt(lhsMatch.group());
            if (rFound = rhsMatch.find()) r = Integer.parseInt(rhsMatch.group());
            if (l < r) return -1;
            if (l > r) return 1;
        }
        return 0;
    }

    /**
     * Membership test with three-valued results. A list entry that is null or can't be compared
     * makes the answer null unless some later entry matches, because a match breaks out first.
     * IS_NOT_IN negates only a decided answer.
     */
    private Boolean evaluateList(Object found, boolean asVersions) {
        if (type != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null; // valve json is null
        }
        @SuppressWarnings("unchecked")
        final List<Object> vallowed = (List<Object>) value;
        if (found == null) {
            ApptimizeLog.debug(TAG, STRINGS[32]);
            return null;
        }
        ApptimizeLog.verbose(TAG, STRINGS[28] + operatorName(operator) + STRINGS[31] + found + STRINGS[27] + vallowed);
        Boolean valid = false;
        for (Object inList : vallowed) {
            if (inList == null) {
                valid = null;
                ApptimizeLog.verbose(TAG, STRINGS[29] + found + STRINGS[25]);
            } else {
                // The direct equals check is the fast path. The compareObjects call below then
                // handles mixed types, so found "3" matches list entry 3 by numeric coercion, and
                // strings match case-insensitively.
                if (found.equals(inList)) {
                    ApptimizeLog.verbose(TAG, STRINGS[30] + found + STRINGS[26] + inList);
                    valid = true;
                    break; // overrides null
                }
                final Boolean sCompare = compareObjects(found, Operator.EQUALS, inList, asVersions);
                if (sCompare != null) {
                    if (sCompare == true) {
                        valid = true;
                        break; // overrides null
                    }
                } else {
                    valid = null;
                }
            }
        }
        if (valid == null) {
            return null;
        }
        if (operator == Operator.IS_NOT_IN) {
            return !valid;
        }
        if (operator == Operator.IS_IN) {
            return valid;
        } else {
            return null; // wrong operator
        }
    }

    /**
     * Returns true when the stored set and the found set share at least one string. The stored set
     * is copied first, so retainAll never changes the unmodifiable value.
     */
    private Boolean evaluateSet(Object found) {
        if(type != ValueType.SET) {
            throw new IllegalStateException();
        }
        Boolean result;
        if(value == null) {
            return null; // valve json is null
        }
        @SuppressWarnings("unchecked")
        final Set<String> cvSet = (Set<String>) this.value;
        if (found == null) {
            ApptimizeLog.debug(TAG, STRINGS[67]);
            return null;
        }
        ApptimizeLog.verbose(TAG, STRINGS[66] + operatorName(operator) + STRINGS[68] + found + STRINGS[65] + cvSet);

        @SuppressWarnings("unchecked")
        final Set<String> foundSet = (Set<String>) found;
        final Set<String> cpySource = new HashSet<>(cvSet);
        cpySource.retainAll(foundSet);
        result = cpySource.isEmpty() ? false : true;
        return new Boolean(result);
    }

    /**
     * Found must be a list of maps. The result is true for the first map whose ParamMap
     * countMatches against the stored map gives a non-negative count, and false when the list has
     * no such map.
     */
    private Boolean evaluateMapList(Object found) {
        if(type != ValueType.MAP) {
            throw new IllegalStateException();
        }
        if(operator != Operator.MATCHES_MAP) {
            ApptimizeLog.info(TAG, STRINGS[42] + operator);
            return null;
        }
        if(value == null) {
            return null; // valve json is null
        }
        @SuppressWarnings("unchecked")
        final Map<String, Object> desired = (Map<String, Object>) this.value;
        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> listMaps = (List<Map<String, Object>>) found;
        if (found == null) {
            ApptimizeLog.debug(TAG, STRINGS[45]);
            return null;
        }
        ApptimizeLog.verbose(TAG, STRINGS[44] + operatorName(operator) + STRINGS[46] + found + STRINGS[43] + desired);

        final ParamMap theGround = new ParamMap(desired);
        for (Map<String,Object> testData : listMaps) {
            final ParamMap theData = new ParamMap(testData);
            final NoValueResolver noValues = new NoValueResolver();
            if (theGround.countMatches(theData, noValues) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines child results with three-valued logic, and an empty group gives null. ALL_OF
     * returns false on the first false child, and otherwise null if any child was null or
     * unparsed, so true,null,false gives false and true,null gives null. ANY_OF is the same with
     * true in place of false.
     */
    private Boolean evaluateGroup(RuleContext data) {
        if(type != ValueType.GROUP) {
            throw new IllegalStateException();
        }
        if(value == null) {
            return null; // valve json is null
        }

        @SuppressWarnings("unchecked")
        final List<Condition> clauses = (List<Condition>) value;

        if (clauses.size() < 1) {
            ApptimizeLog.info(TAG, STRINGS[49]);
            return null;
        } else if (operator == Operator.ALL_OF) {
            Boolean valid = true;
            for (Condition currable : clauses) {
                if (currable == null) {
                    valid = null;
                    continue;
                }
                final Boolean currvalid = currable.evaluate(data);
                if (currvalid == null) {
                    valid = null;
                } else if (currvalid == false) {
                    valid = false;
                    break; // overrides null
                }
            }
            return valid;
        } else if (operator == Operator.ANY_OF) {
            Boolean valid = false;
            for (Condition currable : clauses) {
                if (currable == null) {
                    valid = null;
                    continue;
                }
                final Boolean currvalid = currable.evaluate(data);
                if (currvalid == null) {
                    valid = null;
                } else if (currvalid == true) {
                    valid = true;
                    break; // overrides null
                }
            }
            return valid;
        } else if (operator == Operator.NOT) {
            if (clauses.size() != 1) {
                ApptimizeLog.error(TAG, STRINGS[50]);
                return null;
            }
            final Condition clause0 = clauses.get(0);
            if (clause0 == null) {
                return null;
            }
            Boolean evald = clause0.evaluate(data);
            if (evald == null) {
                return null;
            }
            return !evald;
        } else if (operator == Operator.EXISTS || operator == Operator.NOT_EXISTS) {
            if (clauses.size() != 1) {
                ApptimizeLog.error(TAG, STRINGS[48] + operatorName(operator) + STRINGS[47]);
                return null;
            }
            final Condition clause0 = clauses.get(0);
            if (clause0 == null) {
                return operator != Operator.EXISTS;
            }
            Boolean evald = clause0.evaluate(data);
            if (evald == null) {
                return operator != Operator.EXISTS;
            }
            return operator == Operator.EXISTS;
        } else {
            return null;
        }
    }

    /**
     * The stored string is used as a lookup key for the value and key operators, and as an
     * operator name for the operator tests. A missing or non-string value gives true for the three
     * negative operators and false for the three positive ones.
     */
    private Boolean evaluateWithSource(Lookup source) {
        if (value != null && value instanceof String) {
            if (operator == Operator.VALUE_MISSING) {
                return lookupValue((String) value, source) == null;
            } else if (operator == Operator.VALUE_PRESENT) {
                return lookupValue((String) value, source) != null;
            } else if (operator == Operator.KEY_DEFINED) {
                return isKeyValid((String) value, source);
            } else if (operator == Operator.KEY_UNDEFINED) {
                return !isKeyValid((String) value, source);
            } else if (operator == Operator.OPERATOR_KNOWN) {
                return parseOperator((String) value) != Operator.UNKNOWN;
            } else if (operator == Operator.OPERATOR_UNKNOWN) {
                return parseOperator((String) value) == Operator.UNKNOWN;
            } else {
                ApptimizeLog.warning(TAG, STRINGS[22] + operatorName(operator));
                return null;
            }
        } else if (operator == Operator.VALUE_MISSING || operator == Operator.KEY_UNDEFINED || operator == Operator.OPERATOR_UNKNOWN) {
            return true;
        } else if (operator == Operator.VALUE_PRESENT || operator == Operator.KEY_DEFINED || operator == Operator.OPERATOR_KNOWN) {
            return false;
        } else {
            ApptimizeLog.warning(TAG, STRINGS[23] + operatorName(operator));
            return null;
        }
    }

    /**
     * Only provider-backed types may fetch. For a missing value the provider is notified through
     * onMissingValue before null is returned, and evaluate turns that null into an undetermined
     * result.
     */
    private Object fetchValue(RuleContext data) {
        if (type == ValueType.SINGLE || type == ValueType.LIST || type == ValueType.MAP || type == ValueType.SET) {
            final Object obj = provider.getValue(data);
            if (obj == null) {
                provider.onMissingValue();
            }
            return obj;
        } else {
            throw new IllegalStateException(STRINGS[17]);
        }
    }

    /**
     * Checks the key first, so getValue is only called for keys the lookup reports. A
     * RuntimeException from the lookup is logged and treated the same as a missing value.
     */
    private static Object lookupValue(String key, Lookup source) {
        if (!isKeyValid(key, source)) {
            return null;
        }
        final Object value;
        try {
            value = source.getValue(key);
            if (value == null) {
                ApptimizeLog.info(TAG, STRINGS[16] + key);
            }
        } catch (RuntimeException e) {
            ApptimizeLog.verbose(TAG, STRINGS[15] + key, e);
            ApptimizeLog.info(TAG, STRINGS[14] + key);
            return null;
        }
        return value;
    }

    private static boolean isKeyValid(String key, Lookup source) {
        boolean hasKey = source.hasKey(key);
        if (!hasKey) {
            ApptimizeLog.info(TAG, STRINGS[89] + key + STRINGS[88]);
        }
        return hasKey;
    }

    /**
     * Unrecognised names still return Operator.UNKNOWN after logging. OPERATOR_KNOWN and
     * OPERATOR_UNKNOWN rely on that instead of an exception.
     */
    static Operator parseOperator(String name) {
        final Operator op = Operator.fromString(name);
        if (op == Operator.UNKNOWN) {
            ApptimizeLog.info(TAG, STRINGS[18] + name + STRINGS[19]);
        }
        return op;
    }

    static String operatorName(Operator op) {
        if (op == Operator.UNKNOWN) {
            ApptimizeLog.warning(TAG, STRINGS[40] + op + STRINGS[41]);
        }
        return op.toString();
    }

    /**
     * Any operator not in operatorTypes, including UNKNOWN, is classed as ValueType.UNKNOWN.
     * fromJson then keeps the raw JSON value, and evaluate always returns null for it.
     */
    static ValueType getOperatorType(Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        } else {
            ApptimizeLog.warning(TAG, STRINGS[64] + operator + STRINGS[63]);
            return ValueType.UNKNOWN;
        }
    }

    // Reverses the XOR obfuscation applied to the string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
