package ZtlApi;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.velrivio.ykdplayer.service.NamedRequestRouter;
import com.velrivio.ykdplayer.service.TransferWebService;

/**
 * Route-registration helper for action paths: binds one POST path of the web service to the
 * NamedRequestRouter built for the given route index.
 */
public final class ActionRouteBinder {
    private ActionRouteBinder() {
    }

    public static void registerAction(TransferWebService service, String type, int route,
                                      AsyncHttpServer server, String path) {
        server.post(path, new NamedRequestRouter(service, type, route));
    }
}
