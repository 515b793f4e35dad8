package ZtlApi;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.velrivio.ykdplayer.service.ListRequestRouter;
import com.velrivio.ykdplayer.service.ServiceCallback;
import com.velrivio.ykdplayer.service.TransferWebService;

/**
 * The project's route-registration helpers: each binds one POST path of the web service to the
 * router built for the given route index.
 */
public final class RouteBinder {
    private RouteBinder() {
    }

    /** POST path goes to ListRequestRouter #route. */
    public static void registerRoute(TransferWebService service, String type, int route,
                                     AsyncHttpServer server, String path) {
        server.post(path, new ListRequestRouter(service, type, route));
    }

    /** POST path goes to ServiceCallback #route. */
    public static void registerHandler(TransferWebService service, String type, int route,
                                       AsyncHttpServer server, String path) {
        server.post(path, new ServiceCallback(service, type, route));
    }
}
