/*
 * Holds, read-only, one test that the user is shown without taking part in it; the SDK builds it
 * through the package-private constructor, and the app only reads it. The single winner flag
 * decides both kinds, so isWinner and isInstantUpdate always give opposite answers.
 */
package com.apptimize;

/**
 * Describes a test that the user sees without being a participant: an instant update, or a test
 * whose winning variant is shown to everyone.
 */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final String name;
    private final Long id;
    private final String variantName;
    private final Long variantId;
    /**
     * Drives both isWinner and isInstantUpdate; there is no third kind.
     */
    private final boolean winner;

    ApptimizeInstantUpdateOrWinnerInfo(String name, Long id, String variantName, Long variantId, boolean winner) {
        this.name = name;
        this.id = id;
        this.variantName = variantName;
        this.variantId = variantId;
        this.winner = winner;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

    public String getWinningVariantName() {
        return variantName;
    }

    public Long getWinningVariantId() {
        return variantId;
    }

    /** True for a winner of a test, false for an instant update. */
    public boolean isWinner() {
        return winner;
    }

    public boolean isInstantUpdate() {
        return !winner;
    }
}
