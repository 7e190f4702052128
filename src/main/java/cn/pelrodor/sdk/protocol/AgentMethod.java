package cn.pelrodor.sdk.protocol;

import cn.pelrodor.sdk.types.protocol.notifications.SessionCancelParams;
import cn.pelrodor.sdk.types.protocol.requests.AuthenticateParams;
import cn.pelrodor.sdk.types.protocol.requests.InitializeParams;
import cn.pelrodor.sdk.types.protocol.requests.LoadSessionParams;
import cn.pelrodor.sdk.types.protocol.requests.PromptParams;
import cn.pelrodor.sdk.types.protocol.requests.SessionNewParams;
import cn.pelrodor.sdk.types.protocol.responses.AuthenticateResult;
import cn.pelrodor.sdk.types.protocol.responses.InitializeResult;
import cn.pelrodor.sdk.types.protocol.responses.LoadSessionResult;
import cn.pelrodor.sdk.types.protocol.responses.PromptResult;
import cn.pelrodor.sdk.types.protocol.responses.SessionNewResult;

import lombok.Getter;

/**
 * Defines the complete list of all callable methods when the iFlow agent acts as a server (i.e., accepting requests from the SDK client).
 * The SDK client sends requests to the agent using this list.
 *
 * <p>This includes:
 * <ul>
 *   <li>Request-response methods ({@link #isNotification()} returns {@code false}) - These require a response from the agent and include corresponding Params and Result types.</li>
 *   <li>Notification methods ({@link #isNotification()} returns {@code true}) - These are fire-and-forget and do not expect a response, thus the Result type is {@code Void}.</li>
 * </ul>
 *
 * @param <Params> The request parameters for the method.
 * @param <Result> The expected result type for the method (Void if it is a notification).
 */
@Getter
public final class AgentMethod<Params, Result> {

    /**
     * Each constant pairs a wire method name with the classes of its params and result. The
     * private constructor means these six constants are the only instances.
     */
    public static final AgentMethod<InitializeParams, InitializeResult> INITIALIZE =
            new AgentMethod<>("initialize", InitializeParams.class, InitializeResult.class, false);

    public static final AgentMethod<AuthenticateParams, AuthenticateResult> AUTHENTICATE =
            new AgentMethod<>("authenticate", AuthenticateParams.class, AuthenticateResult.class, false);

    public static final AgentMethod<SessionNewParams, SessionNewResult> SESSION_NEW =
            new AgentMethod<>("session/new", SessionNewParams.class, SessionNewResult.class, false);

    public static final AgentMethod<PromptParams, PromptResult> SESSION_PROMPT =
            new AgentMethod<>("session/prompt", PromptParams.class, PromptResult.class, false);

    public static final AgentMethod<LoadSessionParams, LoadSessionResult> SESSION_LOAD =
            new AgentMethod<>("session/load", LoadSessionParams.class, LoadSessionResult.class, false);

    /**
     * This is the only notification here. Its result class is Void and its flag is true, so no
     * response is expected for it.
     */
    public static final AgentMethod<SessionCancelParams, Void> SESSION_CANCEL =
            new AgentMethod<>("session/cancel", SessionCancelParams.class, Void.class, true);

    private final String methodName;
    private final Class<Params> paramClass;
    private final Class<Result> resultClass;
    private final boolean notification;

    private AgentMethod(String methodName, Class<Params> paramClass, Class<Result> resultClass, boolean notification) {
        this.methodName = methodName;
        this.paramClass = paramClass;
        this.resultClass = resultClass;
        this.notification = notification;
    }
}
