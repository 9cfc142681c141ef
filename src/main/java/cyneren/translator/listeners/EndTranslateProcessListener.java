package cyneren.translator.listeners;

public interface EndTranslateProcessListener {

    /**
     * Receives the BYU translation, the Google translation, and whether the BYU one is approved.
     */
    public void onTranslationOver(String byuTranslation, String googleTranslation, boolean approved);
}
