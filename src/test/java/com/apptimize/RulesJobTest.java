/*
 * Exercises Condition.evaluate against a RuleContext with three answers, true, false and null for
 * unknown, across text, number and pattern comparisons, list, set and map membership, groups and
 * existence operators. Conditions are built through make, which calls by reflection the first
 * declared constructor with the matching parameter count; path, group and rule wrap it for the
 * usual shapes. Other tests run an override through ExperimentStateManager, compute buckets,
 * download tag lists through FetchTask and CompletionHandler, and check the loader's pruning of
 * kept lists. Tests that need a running SDK start it with TestSdk and reach private fields through
 * ReflectionHelpers.
 */
package com.apptimize;

import static com.apptimize.Operator.*;
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.HttpStubServer;

/** Targeting rules decide on the user's context, bucketing, and the tag lists that rules need. */
@RunWith(RobolectricTestRunner.class)
public class RulesJobTest {
    /**
     * Boxed, so assertEquals can set them against the null that unknown returns.
     */
    private static final Boolean T = Boolean.TRUE;
    private static final Boolean F = Boolean.FALSE;
    /**
     * The context that is() evaluates against; each test sets it before its first check.
     */
    private RuleContext u;

    private void is(Boolean expected, Condition rule) {
        // assertEquals on boxed values, so an expected null asserts that the rule is unknown
        // rather than false.
        assertEquals(expected, rule.evaluate(u));
    }

    @Test
    public void rulesDecideOnTheContextTheSdkKeepsForTheUser() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            ApptimizeController core = TestSdk.start(new ApptimizeOptions()
                    .setMetadataUrl(server.baseUrl() + "/metadata").setResultsUrl(server.baseUrl() + "/guid"));
            Apptimize.setCustomerUserId("user-7");
            Apptimize.track("purchase");
            Apptimize.track("purchase");
            // Idles so the customer id and both tracked events are recorded before the config is
            // read.
            TestSdk.idle();
            u = core.getDataStore().getCurrentConfig();
            // The user id compares as "user-7" despite the upper case, and the two tracked
            // purchases are expected to meet GREATER_THAN_OR_EQUAL 2.
            is(T, group(ALL_OF, path("userId", EQUALS, "USER-7"),
                    rule(new RuleProvider("purchase"), GREATER_THAN_OR_EQUAL, 2)));
            is(F, path("userId", IS_IN, list("user-8", "user-9")));
        }
    }

    @Test
    public void singleValuesCompareAsTextNumbersAndPatterns() throws Exception {
        // user takes name-value pairs: city is text, age a number, score numeric text, flag a
        // boolean.
        u = user("city", "Paris", "age", 30, "score", "7.5", "flag", true);
        // text: equality ignores case; a pattern matches the whole text, ignoring case
        is(T, path("city", EQUALS, "paris"));
        is(F, path("city", NOT_EQUALS, "PARIS"));
        is(T, path("city", MATCHES_REGEX, "p.r.s"));
        // "par" does not cover all of "Paris", so it fails.
        is(F, path("city", MATCHES_REGEX, "par"));
        is(T, path("city", NOT_MATCHES_REGEX, "lon.*"));
        // "(" is not a valid pattern, so the answer is unknown rather than false.
        is(null, path("city", MATCHES_REGEX, "("));
        // numbers, within a small tolerance; a numeric text on either side is read as a number
        is(T, path("age", GREATER_THAN, 29.5));
        // 30 is not greater than 30; the next line shows the same value meets
        // GREATER_THAN_OR_EQUAL.
        is(F, path("age", GREATER_THAN, 30));
        is(T, path("age", GREATER_THAN_OR_EQUAL, 30));
        is(T, path("age", LESS_THAN, "31"));
        // 30.000000001 lies within the tolerance, so it counts as equal to 30.
        is(T, path("age", EQUALS, 30.000000001));
        // The text "7.5" is read as 7.5, which is greater than 7.
        is(T, path("score", GREATER_THAN, 7));
        // kinds that do not compare are unknown; a flag with no value answers for itself
        is(null, path("city", EQUALS, 5));
        is(T, path("flag", BOOLEAN_EQUALS, null));
    }

    @Test
    public void membershipOfListsSetsAndMaps() throws Exception {
        u = user("country", "DE", "n", 3, "groups", new HashSet<>(list("beta", "staff")),
                "devices", list(map("os", "android", "v", 14), map("os", "ios")));
        // "de" matches "DE" because text equality ignores case.
        is(T, path("country", IS_IN, list("FR", "de")));
        is(T, path("country", IS_NOT_IN, list("FR", "IT")));
        // With no member matching, the null member makes the answer unknown; the next line shows a
        // null member does not hide a match.
        is(null, path("country", IS_IN, list("FR", null)));
        is(T, path("country", IS_IN, list(null, "DE")));
        // The number 3 is found in a list holding the text "3", read as a number.
        is(T, path("n", IS_IN, list("3")));
        is(T, path("groups", SET_INTERSECTS, new HashSet<>(list("staff", "admin"))));
        is(F, path("groups", SET_INTERSECTS, Collections.singleton("admin")));
        // Passes when some element of the devices list holds every pair of the rule's map.
        is(T, path("devices", MATCHES_MAP, map("os", "ios")));
        // The android element has v 14, not 13, and the ios element lacks v while the rule's v is
        // not null, so no element matches.
        is(F, path("devices", MATCHES_MAP, map("os", "android", "v", 13)));
        // a key the tested map lacks matches only a rule value of null
        is(T, path("devices", MATCHES_MAP, map("os", "ios", "v", null)));
    }

    @Test
    public void groupsCombineExistenceAndUnknownStaysUnknown() throws Exception {
        u = user("a", "x");
        Condition yes = path("a", EQUALS, "x");
        Condition no = path("a", EQUALS, "y");
        Condition unknown = path("missing", EQUALS, "x");
        // ALL_OF is true only when every member is true; an unknown or null member makes it
        // unknown unless some member is false.
        is(T, group(ALL_OF, yes, yes));
        is(null, group(ALL_OF, yes, unknown));
        is(null, group(ALL_OF, yes, null));
        is(F, group(ALL_OF, unknown, no));
        // ANY_OF: one true member outweighs an unknown one, but false plus unknown stays unknown.
        is(T, group(ANY_OF, unknown, yes));
        is(null, group(ANY_OF, no, unknown));
        // An ALL_OF with no members is unknown, not true.
        is(null, group(ALL_OF));
        is(T, group(NOT, no));
        is(null, group(NOT, unknown));
        // NOT takes one member; with two, the answer is unknown.
        is(null, group(NOT, yes, no));
        // existence: whether the member decides at all
        is(T, group(EXISTS, no));
        is(F, group(EXISTS, unknown));
        is(F, group(EXISTS, (Condition) null));
        is(F, group(NOT_EXISTS, yes));
        is(T, group(NOT_EXISTS, unknown));
        // named values of the user
        is(T, rule(null, VALUE_PRESENT, "a"));
        is(F, rule(null, VALUE_MISSING, "a"));
        is(F, rule(null, KEY_DEFINED, "missing"));
        is(T, rule(null, KEY_UNDEFINED, "missing"));
        // no provider, or an unknown operator: unknown
        is(null, rule(null, EQUALS, "x"));
        // PathProvider("a") resolves, yet the UNKNOWN operator still leaves the answer unknown.
        is(null, rule(new PathProvider("a"), UNKNOWN, "x"));
        // the hidden keys leave a rule read from JSON with no provider and an UNKNOWN operator
        JSONObject json = new JSONObject().put("path", "a").put("operator", "EQUALS").put("value", "x");
        is(null, Condition.fromJson(json, null));
    }

    @Test
    public void anOverrideAppliesOnlyToUsersTheExperimentTargets() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            // The server closes as soon as setup returns; only the started SDK is needed
            // afterward.
            TestSdk.start(TestSdk.options(server));
        }
        TestSdk.idle(); // the setup's own metadata session is over: it re-applies nothing after ours
        // The manager is private in SdkCore, so it is read by reflection.
        ExperimentStateManager manager = ReflectionHelpers.getField(SdkCore.getInstance(), "manager");
        // An empty Action, found in the snapshot below by contains.
        Action forced = new Action(list(), list());
        // the override's any-rule matches the user; the experiment targets a = x, then a = y
        ExperimentOverride override = new ExperimentOverride(1L, list(path("a", EQUALS, "x")), list(), forced);
        // The user always has a = x, so only the experiment that targets x lets the override put
        // its action into the snapshot.
        for (String target : list("x", "y")) {
            Experiment exp = make(Experiment.class, 4, "exp", 7, list(), list("exp"),
                    new Targeting(list(path("a", EQUALS, target))), Trigger.DEFAULT, list(), list(), list(override), list());
            CountDownLatch done = new CountDownLatch(1);
            // The continuation counts down done, so the wait below covers the whole event.
            manager.submitEvent(exp, target, null, new ConfigUpdate(), Collections.emptySet(), true, user("a", "x"),
                    task(done::countDown));
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(target.equals("x"), manager.getSnapshot().getActions().contains(forced));
        }
    }

    @Test
    public void bucketingTwiceGivesTheSameAnswer() throws Exception {
        // Two hash segments, a constant salt and the user id, with the default targeting and
        // trigger.
        VisitableCondition bucketing = make(VisitableCondition.class, list(new ConstantHashSegment("salt"),
                new UserIdHashSegment()), Targeting.DEFAULT, Trigger.DEFAULT, list());
        Integer first = bucketing.computeBucket("0a1b2c", "color");
        assertEquals(first, bucketing.computeBucket("0a1b2c", "color"));
        // the digest's name is hidden (""): the code takes its error path, no bucket, whatever the input
        assertNull(first);
        // A null second argument also gives no bucket, as does a bucketing with no segments.
        assertNull(bucketing.computeBucket("0a1b2c", null));
        assertNull(make(VisitableCondition.class, list(), Targeting.DEFAULT, Trigger.DEFAULT, list())
                .computeBucket("0a1b2c", null));
    }

    @Test
    public void tagListsAreDownloadedAndKept() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            String vip = server.baseUrl() + "/tags/vip";
            // The body has a blank line; the expected set u1, u2 shows blank lines are not kept.
            server.put("/tags/vip", "u1\n\nu2\n");
            server.fail("/tags/gone", 500);
            TagStore store = tagStore("rules-kept.json");
            ExperimentLoader loader = (ExperimentLoader) store.getStore();
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask continuation = task(done::countDown);
            // two downloads of one load: the last one runs the continuation (ASYNC: on the store's queue)
            AtomicInteger left = new AtomicInteger(2);
            // run() executes on the test thread; after the first download the count is still 1, so
            // the continuation has not run.
            new FetchTask(loader, vip, new CompletionHandler(loader, left, continuation, LoadMode.ASYNC)).run();
            assertEquals(1, done.getCount());
            // The failing download still counts down, so the continuation runs even though nothing
            // was fetched.
            new FetchTask(loader, server.baseUrl() + "/tags/gone",
                    new CompletionHandler(loader, left, continuation, LoadMode.ASYNC)).run();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // a failed download keeps nothing
            assertEquals(Collections.singletonMap(vip, new HashSet<>(list("u1", "u2"))), store.getTags());

            // kept through the settings store: a store made anew reads them back
            long end = System.currentTimeMillis() + 10000;
            while (!new ConfigSource(RuntimeEnvironment.getApplication(), "rules-kept.json").load().containsKey("tags")
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // A TagStore made anew over the same file reads back the same lists.
            assertEquals(store.getTags(), tagStore("rules-kept.json").getTags());
        }
    }

    @Test
    public void aLoadPrunesTheListsNoRuleNeeds() throws Exception {
        try (HttpStubServer server = new HttpStubServer()) {
            TestSdk.start(TestSdk.options(server));
        }
        // the setup puts the tag store's loader among the metadata observers, with the SDK's ConfigProvider
        ExperimentStateManager manager = ReflectionHelpers.getField(SdkCore.getInstance(), "manager");
        ExperimentLoader loader = null;
        // Keeps the last ExperimentLoader among the observers; a null left here means none was
        // registered.
        for (ConfigObserver observer : ReflectionHelpers.<List<ConfigObserver>>getField(manager, "observers")) {
            loader = observer instanceof ExperimentLoader ? (ExperimentLoader) observer : loader;
        }
        TagStore store = loader.tagStore;
        // The store's listener is the SDK's own backend object, not a copy.
        assertSame(Apptimize.backend, store.listener);
        AtomicInteger ran = new AtomicInteger();
        AsyncTask count = task(ran::incrementAndGet);
        // A kept list that no rule of the next load names.
        store.putTags("http://tags/old", Collections.singleton("u1"));
        // no rule needs a list (a group member left null included): the kept lists go
        loader.runPostprocessor(experiment(group(ALL_OF, null, path("a", EQUALS, "x"))), count);
        assertEquals(1, ran.get());
        assertTrue(store.getTags().isEmpty());
        // a tag-list rule whose key the metadata does not name: the lists stay, the load runs on
        store.putTags("http://tags/old", Collections.singleton("u1"));
        // A SET_INTERSECTS rule on a KeyProvider the metadata does not name: the kept list stays
        // and the continuation still runs, making the count 2.
        loader.runPreprocessor(experiment(rule(new KeyProvider("vip"), SET_INTERSECTS,
                Collections.singleton("u1"))), count);
        assertEquals(2, ran.get());
        assertEquals(1, store.getTags().size());
    }

    private static AsyncTask task(Runnable body) {
        // Adapts a Runnable to AsyncTask so a latch or counter can serve as a continuation.
        return new AsyncTask() {
            @Override
            public void run() {
                body.run();
            }
        };
    }

    private static TagStore tagStore(String file) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Each call builds a fresh TagStore over a ConfigSource on the named file, so two stores
        // on one file share what is kept.
        return new TagStore(new ConfigSource(app, file), new AgentContext(app, new ApptimizeOptions(),
                new AgentService()), Apptimize.environment.clock(), new UiThreadDispatcher(), ExecutorHolder.executor);
    }

    private static Experiment experiment(Condition targeting) throws Exception {
        // Arguments are positional for make; only the targeting varies between callers.
        return make(Experiment.class, 4, "exp", 7, list(), list("exp"), new Targeting(list(targeting)),
                Trigger.DEFAULT, list(), list(), list(), list());
    }

    private static Condition rule(Provider provider, Operator op, Object value) throws Exception {
        // The operator type comes from getOperatorType(op); the trailing argument is always null
        // here.
        return make(Condition.class, Condition.getOperatorType(op), provider, op, value, null);
    }

    @SuppressWarnings("unchecked")
    private static <X> X make(Class<X> type, Object... args) throws Exception {
        // Matches on parameter count alone, so arguments of the wrong type make newInstance throw;
        // with no count matching, an AssertionError names the type.
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return (X) c.newInstance(args);
            }
        }
        throw new AssertionError(type);
    }

    private static Condition path(String name, Operator op, Object value) throws Exception {
        return rule(new PathProvider(name), op, value);
    }

    private static Condition group(Operator op, Condition... members) throws Exception {
        // A group has no provider; its members list is the rule's value.
        return rule(null, op, list(members));
    }

    @SafeVarargs
    private static <E> List<E> list(E... values) {
        // Arrays.asList gives a fixed-size list that accepts null members, which the group tests
        // rely on.
        return Arrays.asList(values);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Reads alternating name and value; an odd count throws ArrayIndexOutOfBoundsException,
        // and a later duplicate name overwrites an earlier one.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static RuleContext user(Object... attributes) {
        // Only the attribute map is set; every other field of the context is null except the final
        // 1.
        return new RuleContext(null, null, null, map(attributes), null, null, null, 1);
    }
}
