/*
 * Argument-free callback signalling that uploading a new sound has finished.
 */
package cyneren.translator.listeners;

public interface EndUploadNewSoundProcessListener {
    public void onUploadNewSoundOver();

}
