/*
 * Argument-free callback signalling that uploading a new phrase has finished.
 */
package cyneren.translator.listeners;

public interface EndUploadNewPhraseProcessListener {

    public void onUploadNewPhraseOver();

}
