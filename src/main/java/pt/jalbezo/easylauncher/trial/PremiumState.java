/*
 * Process-wide singleton flag, false at start, set true by StartActivity's license callback and
 * read to decide whether a license check runs.
 */
package pt.jalbezo.easylauncher.trial;

public final class PremiumState {


    private boolean premium;

    private static final PremiumState instance = new PremiumState();

    private PremiumState() {

        setPremium(false);

    }

    public static PremiumState getInstance() {

        return instance;
    }

    public void setPremium(boolean premium) {

        this.premium = premium;
    }

    public boolean isPremium() {
        return premium;
    }

}
