package cyneren.translator.listeners;

public interface RateSelectionListener {

    /**
     * Receives the rate choice and the comment entered with it.
     */
    public void onRateSelected(boolean ok, String comment);

}
