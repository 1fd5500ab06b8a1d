package com.apptimize;

// An immutable object that stores flags for the given presence, range and state.
class ModeFlags {

      final boolean modeMatches;

      final boolean rangeMatches;

      final boolean stateMatches;

      public ModeFlags(Presence presence,
                       ConditionMatch range, Availability state) {

          this.modeMatches = presence == Presence.ACTIVE;
          this.rangeMatches = range == ConditionMatch.MATCHED;
          this.stateMatches = state == Availability.AVAILABLE;
      }

      public static ModeFlags defaults() {
          return new ModeFlags(Presence.DEFAULT,
                  ConditionMatch.DEFAULT, Availability.DEFAULT);
      }
  }
