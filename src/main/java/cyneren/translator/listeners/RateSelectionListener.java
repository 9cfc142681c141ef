package cyneren.translator.listeners;

public interface RateSelectionListener {

    /**
     * Receives whether the rating is good and what was rated, "text" or "sound".
     */
    public void onRateSelected(boolean isGood, String typeRating);

}
