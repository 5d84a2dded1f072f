package pl.net.cylator.eremiza.framework;

import java.io.File;

/**
 * Told by HttpFileUpload how the upload of a file ended: the HTTP status, or -1 on failure.
 */
public interface HttpFileUploadResponse {
    /**
     * The success test is left to the receiver, which reads it from code.
     */
    void uploadResponse(int code, File file);
}
