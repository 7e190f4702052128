package cn.pelrodor.sdk.protocol;

import cn.pelrodor.sdk.types.protocol.requests.FileReadParams;
import cn.pelrodor.sdk.types.protocol.requests.FileWriteParams;
import cn.pelrodor.sdk.types.protocol.requests.PermissionRequestParams;
import cn.pelrodor.sdk.types.protocol.responses.FileReadResult;
import cn.pelrodor.sdk.types.protocol.responses.FileWriteResult;
import cn.pelrodor.sdk.types.protocol.responses.PermissionRequestResult;

import lombok.Getter;

/**
 * Defines the list of callable methods when the iFlow agent acts as a client (i.e., initiating requests to the SDK).
 * The agent uses this list to send requests back to the SDK environment.
 *
 * <p>All are request-response methods (not notifications), and each has corresponding parameters ({@code Params}) and result ({@code Result}) types.
 */
@Getter
public final class ClientMethod<Params, Result> {

    /**
     * The names here must match the cases in findByMethodName. A new constant is not found by name
     * unless a case is added there too.
     */
    public static final ClientMethod<PermissionRequestParams, PermissionRequestResult> SESSION_REQUEST_PERMISSION =
            new ClientMethod<>("session/request_permission", PermissionRequestParams.class, PermissionRequestResult.class);

    public static final ClientMethod<FileReadParams, FileReadResult> FS_READ_TEXT_FILE =
            new ClientMethod<>("fs/read_text_file", FileReadParams.class, FileReadResult.class);

    public static final ClientMethod<FileWriteParams, FileWriteResult> FS_WRITE_TEXT_FILE =
            new ClientMethod<>("fs/write_text_file", FileWriteParams.class, FileWriteResult.class);

    private final String methodName;
    private final Class<Params> paramClass;
    private final Class<Result> resultClass;

    /**
     * This constructor is package-private, so other classes in this package can create instances.
     * findByMethodName never returns such instances.
     */
    ClientMethod(String methodName, Class<Params> paramClass, Class<Result> resultClass) {
        this.methodName = methodName;
        this.paramClass = paramClass;
        this.resultClass = resultClass;
    }

    /**
     * Finds a ClientMethod by its method name.
     *
     * @param methodName the method name to search for
     * @return the corresponding ClientMethod, or null if not found
     */
    public static ClientMethod<?, ?> findByMethodName(String methodName) {
        // A switch on a null String throws NullPointerException. An unknown name returns null, so
        // callers must check for null.
        return switch (methodName) {
            case "session/request_permission" -> SESSION_REQUEST_PERMISSION;
            case "fs/read_text_file" -> FS_READ_TEXT_FILE;
            case "fs/write_text_file" -> FS_WRITE_TEXT_FILE;
            default -> null;
        };
    }
}
