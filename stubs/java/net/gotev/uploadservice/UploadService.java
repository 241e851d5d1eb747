// Stand-in for the upload service library (net.gotev.uploadservice), which no registry serves.
// Uploads run on a plain background thread (see BinaryUploadRequest); there is no Android service.
package net.gotev.uploadservice;

public class UploadService {
    /**
     * The namespace the library's broadcasts would use; nothing here reads it.
     */
    public static String NAMESPACE = "net.gotev";
}
