/*
 * Visits Container and VisitableTarget nodes and gathers, into one set, the keys that each of
 * their conditions yields for the RuleContext; containers also add the keys from their exclusions.
 * Other node types are ignored. visit returns false after a normal pass and true only after
 * logging a URL, encoding or SdkException failure. When ControlFlags.stopAfterFirst is set, only
 * the first condition and the first exclusion of each node are read.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class TargetSetCollector extends AbstractVisitor
{
    private final RuleContext provider;
    /**
     * This set is shared across every visit call, and because it is a HashSet, a key produced by
     * several conditions is stored once.
     */
    final Set<String> collected = new HashSet<String>();
    private static final String[] strings = { decode(""), decode(""), decode("") };

    // Stored strings are XOR-masked with a repeating five-value key
    private static String decode(final String masked) {
        final int[] key = { 55, 33, 70, 64, 30 };
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }
    
    public TargetSetCollector(final RuleContext provider) {
        this.provider = provider;
    }
    
    @Override
    public boolean visit(final Visitable visitable) {
        // The flag is read once per visit so both loops use the same setting.
        final boolean stopAfterFirst = ControlFlags.stopAfterFirst;
        // Any other node type adds nothing and returns false.
        if (!(visitable instanceof Container) && !(visitable instanceof VisitableTarget)) {
            return false;
        }
        try {
            final List conditions;
            if (visitable instanceof Container) {
                conditions = ((Container) visitable).getConditions();
            }
            else {
                conditions = ((VisitableTarget) visitable).getConditions();
            }
            for (final Condition condition : (List<Condition>) conditions) {
                this.collected.addAll(condition.collectKeys(this.provider));
                // With stopAfterFirst set, a node with conditions [a, b] adds only a's keys.
                if (stopAfterFirst) {
                    break;
                }
            }
            // Only containers have exclusions, and their keys go into the same set rather than a
            // separate one.
            if (visitable instanceof Container) {
                final Iterator iterator = ((Container) visitable).getExclusions().iterator();
                while (iterator.hasNext()) {
                    final Condition condition = (Condition) iterator.next();
                    this.collected.addAll(condition.collectKeys(this.provider));
                    if (stopAfterFirst) {
                        break;
                    }
                }
            }
            return false;
        }
        catch (MalformedURLException ex) {
            ApptimizeLog.warning(TagStore.TAG, TargetSetCollector.strings[2], ex);
            return true;
        }
        catch (UnsupportedEncodingException ex) {
            ApptimizeLog.warning(TagStore.TAG, TargetSetCollector.strings[1], ex);
            return true;
        }
        catch (SdkException ex) {
            ApptimizeLog.warning(TagStore.TAG, TargetSetCollector.strings[0], ex);
            return true;
        }
    }
    
    /**
     * Returns the field itself, so callers also see keys added by later visits.
     */
    static Set getCollected(final TargetSetCollector targetSetCollector) {
        return targetSetCollector.collected;
    }
}
