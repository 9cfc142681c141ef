package cyneren.translator.listeners;

public interface EndTranslateProcessListener {

    /**
     * Receives the key, its translated term, and whether the source text changed.
     */
    public void onTranslationOver(String key, String translatedTerm, boolean sourceTextModified);
}
