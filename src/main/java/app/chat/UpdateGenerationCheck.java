package app.chat;

/**
 * The update download's generation: the download goes on only while code is still owner's
 * current generation.
 */
public final class UpdateGenerationCheck {
    public final int code;
    public final AppUpdateManager owner;

    public UpdateGenerationCheck(int code, AppUpdateManager owner) {
        this.code = code;
        this.owner = owner;
    }
}
