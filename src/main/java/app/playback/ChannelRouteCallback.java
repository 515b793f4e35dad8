package app.playback;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import com.velrivio.ykdplayer.service.TransferWebService;

import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Three untyped slots whose types the kind decides: the upload body's data callback writing into
 * one FileChannel (kind 3) or an array of them. (The library roles this class also carried, a
 * media3 listener event, an asset route and a future continuation over AndroidAsync's private
 * lambdas, are left out.)
 */
public final class ChannelRouteCallback implements DataCallback {
  public final int kind;
  public final Object index;
  public final Object index2;
  public final Object index3;

  public ChannelRouteCallback(Object index, Object index2, Object index3, int kind) {
    this.kind = kind;
    this.index = index;
    this.index2 = index2;
    this.index3 = index3;
  }

  @Override
  public void onDataAvailable(DataEmitter emitter, ByteBufferList list) {
    // Kind 3 writes to one FileChannel; every other kind expects a FileChannel array in index.
    switch (kind) {
      case 3: {
      TransferWebService.writeIrkeyChunk((FileChannel)index, (AtomicBoolean)index2, (AtomicReference)index3, emitter, list);
      break;
    }
    default: {
      TransferWebService.writeProtocolUploadChunk((FileChannel[])index, (AtomicBoolean)index2, (AtomicReference)index3, emitter, list);
      break;
    }
    }
  }
}
