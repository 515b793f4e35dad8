/*
 * Keeps video playback on a LAN group of devices in step, with one master device and any number of
 * slaves. refreshRole reads the saved role and group; while running is set, startTransport then
 * builds a TCP node, a multicast discovery helper and a UDP state broadcaster. On the master,
 * statePublisher captures state from the host every 100 ms, sends it over TCP to connected peers
 * and packs it into an 88-byte UDP frame. On a slave, clockRequester sends TIME_REQ once a second,
 * and udpApplier applies the newest frame every 16 ms. A snapshot rejoin, driven by beginRejoin
 * and tryRejoin, must finish before a slave applies UDP frames.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.keyblob.BytePair;
import app.signage.DeviceIdentity;
import app.signage.PlaybackState;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.SPUtils;
import com.velrivio.ykdplayer.sync.ClockSync;
import com.velrivio.ykdplayer.sync.SyncEnvelope;
import com.velrivio.ykdplayer.sync.SyncSendable;
import com.velrivio.ykdplayer.sync.SyncWire;
import com.velrivio.ykdplayer.utils.Constants;

import channel.ChannelSession;
import timing.PendingSend;
import net.valsarex.CachedConnection;
import net.valsarex.ConnectionCache;
import logging.Logger;
import socket.ClientMessage;
import socket.ConnectionHolder;
import socket.MessageHandler;
import socket.PeerChannel;
import socket.Responder;
import dispatch.DelayedSend;
import tasks.FailureRunnable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

/**
 * Acts as the TCP message handler. Only a master answers incoming messages; slaves ignore them in
 * onMessage.
 */
public final class SignageSyncController implements MessageHandler {

    private static final int SYNC_PORT = 8888;
    private static final int DISCOVERY_PORT = 18611;
    /**
     * startTransport appends the group id to both discovery prefixes, so each group uses its own
     * request and response strings.
     */
    private static final String DISCOVERY_GROUP = "239.0.0.3";
    private static final String DISCOVERY_REQUEST_PREFIX = "ADP_SYNC_DISCOVERY_REQ:";
    private static final String DISCOVERY_RESPONSE_PREFIX = "ADP_SYNC_MASTER:";
    /**
     * These intervals are the postDelayed cadences of the repeating runnables: 100 ms is about ten
     * state publishes a second, and 16 ms is about sixty apply passes a second.
     */
    private static final long STATE_PUBLISH_INTERVAL_MS = 100;
    private static final long CLOCK_REQUEST_INTERVAL_MS = 1000;
    private static final long UDP_APPLY_INTERVAL_MS = 16;
    private static final long REJOIN_RETRY_INTERVAL_MS = 50;
    private static final long TRANSPORT_RECOVERY_INTERVAL_MS = 2000;

    /**
     * The controller calls back into the player through this interface. A null from
     * captureSyncState skips a publish. A true from applyCompactSync advances lastAppliedSeq, and
     * a true from applyRejoinSyncState releases a pending rejoin. A false from ensureProgram
     * leaves the rejoin to be retried.
     */
    public interface SyncHost {
        PlaybackState captureSyncState(long stateSeq, long baseRevision);
        boolean applyMasterSyncState(PlaybackState state);
        boolean applySyncState(PlaybackState state, long localAnchorTimeNs);
        boolean armFramePause(long targetRealtimeNs, long masterAnchorTimeNs, long localAnchorTimeNs);
        boolean applyCompactSync(int channel, long epochMillis, boolean playing,
                float speed, long timelineBaseUs, long loopStartUs,
                long tickNs, long masterAnchorTimeNs);
        boolean applyRejoinSyncState(PlaybackState state, long localAnchorTimeNs);
        boolean ensureProgram(String sourceId, long version);
        void executeSyncedCommand(String command);
        void onSyncRoleChanged(boolean slave, boolean syncActive);
        void onSyncRejoinPending(boolean pending);
        void completeFramePause();
    }

    public final SyncHost host;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ClockSync clock = new ClockSync();
    public final String deviceId;
    /**
     * A new random id is made for each controller instance. The master sends it in envelopes, and
     * its CRC travels in the UDP header so that slaves can drop frames from another master.
     */
    public final String sessionId = UUID.randomUUID().toString();

    public volatile boolean running;
    // "0" = sync disabled, "1" = slave, "2" = master
    public String role = "0";
    public String groupId = "default";
    public String localIp = "";
    public String masterIp = "";
    public String masterSession = "";

    /**
     * startTransport creates these three objects and stopTransport sets them back to null;
     * recoverTransport restarts the transport when any of them is missing.
     */
    public SyncNode transport;
    public Discovery discovery;
    public StateBroadcaster receiver;
    public boolean transportStarted;
    /**
     * Pre-incremented on each publish, so the first captured state gets 1.
     */
    public long stateSeq;
    /**
     * Copied into every envelope and into the mediaDurationUs slot of the UDP header.
     */
    public long commandSeq;
    public long timeReqSeq;
    public long sendSequence;
    /**
     * Highest master sequence applied so far. UDP frames whose sequence is not above it are
     * dropped, and a session change or transport restart resets it to 0.
     */
    public long lastAppliedSeq;
    public long lastSeenSeq;
    public boolean rejoinPending;
    /**
     * Snapshot held for a pending rejoin. beginRejoin clears it, so tryRejoin can only use an
     * envelope stored after the rejoin began.
     */
    public SyncEnvelope pendingEnvelope;
    public PlaybackState lastSyncState;

    /**
     * Resolves the device id from the application context. The context itself is not kept. Nothing
     * starts here: running stays false and the role stays "0" until refreshRole and the caller set
     * them.
     */
    public SignageSyncController(Context context, SyncHost host) {
        Context appContext = context.getApplicationContext();
        this.host = host;
        this.deviceId = DeviceIdentity.resolveDeviceId(appContext);
    }

    /**
     * The saved role may be a Number, a Boolean or text. 2 maps to master "2" and 1 to slave "1";
     * any other number gives "0". true maps to "2" and false to "0". Text " 1 " is trimmed to "1",
     * and null gives "0".
     */
    public void refreshRole() {
        Object storedRole = SPUtils.getInstance().getAll().get(Constants.IS_MASTER_DEVICE);
        String nextRole = "0";
        if (storedRole instanceof Number) {
            int value = ((Number) storedRole).intValue();
            if (value == 2) {
                nextRole = "2";
            } else if (value == 1) {
                nextRole = "1";
            }
        } else if (storedRole instanceof Boolean) {
            nextRole = ((Boolean) storedRole) ? "2" : "0";
        } else {
            String text = storedRole == null ? "0" : String.valueOf(storedRole).trim();
            if ("2".equals(text)) {
                nextRole = "2";
            } else if ("1".equals(text)) {
                nextRole = "1";
            }
        }
        String nextGroup = StateHeader.normalizeChannel(SPUtils.getInstance().getString(Constants.SP_SYNC_GROUP_ID, "default"));
        // Compared before the fields are overwritten, so a change of role or group alone decides
        // whether a running transport is rebuilt.
        boolean changed = !nextRole.equals(role) || !nextGroup.equals(groupId);
        role = nextRole;
        groupId = nextGroup;
        // The host is told the current role on every call, even when nothing changed and the
        // controller is not running.
        host.onSyncRoleChanged(isSlave(), isSyncActive());
        if (!running) {
            return;
        }
        if (changed || !transportStarted) {
            // Set before the call because startTransport clears it again when it finds no LAN
            // address or fails to start.
            transportStarted = true;
            startTransport();
        }
    }

    @Override
    public void onEvent(ClientMessage message, PeerChannel connection, Responder<PeerChannel, String> responder) {
    }

    @Override
    public void onMessage(BytePair payload, PeerChannel connection, Responder<PeerChannel, String> responder) {
        if (!isMaster() || payload == null) {
            return;
        }
        // The payload bytes are read from the pair's checksum field as UTF-8 and decoded into an
        // envelope. Text that does not decode is ignored.
        String text = new String(payload.checksum, Charset.forName("UTF-8"));
        SyncEnvelope envelope = SyncWire.tryDecode(text);
        if (envelope == null) {
            return;
        }
        // Time reply in four-timestamp form: t1 echoes the slave's send time and seq echoes its
        // request number. t2 is the receive time and t3, also used as sendTimeNs, is the reply
        // time, both on this device's elapsed-realtime clock.
        if ("TIME_REQ".equals(envelope.type)) {
            long t2 = SystemClock.elapsedRealtimeNanos();
            SyncEnvelope response = SyncEnvelope.ofType("TIME_RESP");
            response.v = 3;
            response.seq = envelope.seq;
            response.t1 = envelope.t1;
            response.t2 = t2;
            response.sendTimeNs = response.t3 = SystemClock.elapsedRealtimeNanos();
            response.sessionId = sessionId;
            response.deviceId = deviceId;
            response.deviceIp = localIp;
            SyncSendable sendable = new SyncSendable(response);
            // The reply goes onto the connection's outbound queue instead of being sent inline. If
            // the session is null, the reply is dropped.
            ChannelSession channel = ((CachedConnection) connection).session;
            if (channel != null) {
                channel.outbound.queue.offer(sendable);
            }
            return;
        }
        // Snapshot and hello requests are handled on the main thread by posting a task that
        // carries the asking connection.
        if ("SNAPSHOT_REQ".equals(envelope.type)
                || "HELLO".equals(envelope.type)) {
            mainHandler.post(new FailureRunnable(this, connection, 20));
        }
    }

    public boolean isSyncActive() {
        // Only roles "1" and "2" count as active, so "0" or any other stored text turns sync off.
        return isMaster() || isSlave();
    }

    public boolean isMaster() {
        return "2".equals(role);
    }

    public boolean isSlave() {
        return "1".equals(role);
    }

    /**
     * Always tears everything down first, then clears the clock and the master session. A restart
     * therefore cannot apply state or clock offsets from a previous master or address.
     */
    public final void startTransport() {
        mainHandler.removeCallbacks(statePublisher);
        mainHandler.removeCallbacks(clockRequester);
        mainHandler.removeCallbacks(udpApplier);
        stopTransport();
        clock.reset();
        masterSession = "";
        masterIp = "";
        lastAppliedSeq = 0L;
        lastSeenSeq = 0L;
        if (!isSyncActive()) {
            cancelRejoin("sync_disabled");
            logSync("sync disabled");
            return;
        }
        String currentIp;
        try {
            // A setting may name the LAN address, so that runs and tests can use loopback ones.
            String detected = System.getProperty("sync.local.ip", NetworkUtils.getIPAddress(true));
            currentIp = detected == null ? "" : detected.trim();
        } catch (Throwable ignored) {
            currentIp = "";
        }
        localIp = currentIp;
        if (currentIp.isEmpty()) {
            // Left false so that recoverTransport will try again once an address appears.
            transportStarted = false;
            if (isSlave()) {
                beginRejoin("LAN_not_ready");
            }
            logSync("defer persisted sync transport restore: LAN IP unavailable role=" + role + " group=" + groupId);
            return;
        }
        if (isSlave()) {
            // A slave always starts in rejoin, so it waits for a fresh snapshot and a clock lock
            // before it applies any state.
            beginRejoin("transport_restart");
        } else {
            cancelRejoin("master_transport_start");
        }
        // TCP sync and the port given to discovery are both SYNC_PORT; discovery itself talks on
        // the multicast group at DISCOVERY_PORT.
        transport = new SyncNode(SYNC_PORT, new SyncBridge(this), this);
        discovery = new Discovery(
                DISCOVERY_GROUP,
                DISCOVERY_PORT,
                DISCOVERY_REQUEST_PREFIX + groupId,
                DISCOVERY_RESPONSE_PREFIX + groupId + ":",
                SYNC_PORT,
                new DiscoveryBridge(this)
        );
        receiver = new StateBroadcaster();
        try {
            // Master order: TCP server, UDP sender, discovery announce, then the publisher loop.
            // Slave order: UDP receiver, discovery probe, then the clock and apply loops. The
            // loops are posted, so their first run comes after this method returns.
            if (isMaster()) {
                transport.startServer();
                receiver.startSender(groupId);
                discovery.startAnnounce(localIp);
                mainHandler.post(statePublisher);
            } else {
                receiver.startReceiver(groupId);
                discovery.startProbe(localIp);
                mainHandler.post(clockRequester);
                mainHandler.post(udpApplier);
            }
            logSync("sync transport started role=" + role + " group=" + groupId + " ip=" + localIp);
            transportStarted = true;
        } catch (Throwable error) {
            logSync("sync transport start failed: " + describeError(error));
            // Any start failure tears down the parts that had already started and leaves
            // transportStarted false for recoverTransport to retry.
            stopTransport();
            transportStarted = false;
        }
    }

    /**
     * Stops discovery, then the receiver, then the TCP session. When nothing was started it only
     * sets the fields back to null.
     */
    public final void stopTransport() {
        if (discovery != null) {
            discovery.stop();
        }
        if (receiver != null) {
            receiver.stop();
        }
        if (transport != null) {
            transport.stopSession();
            SyncNode closing = transport;
            // Shut the shared server down only when this node is the active one.
            synchronized (SyncNode.lock) {
                if (SyncNode.activeOwner == closing && SyncNode.sharedConnection != null) {
                    SyncNode.sharedServer.unregister(closing.serverListener);
                    if (SyncNode.sharedConnection.isActive()) {
                        SyncNode.sharedConnection.shutdown();
                    }
                    SyncNode.activeOwner = null;
                }
                closing.connection = null;
            }
        }
        discovery = null;
        receiver = null;
        transport = null;
    }

    public final Runnable statePublisher = new Runnable() {
        // Stops without rescheduling when not running or no longer master. The finally block keeps
        // the 100 ms loop alive after an exception in publishState.
        @Override
        public void run() {
            if (!running || !isMaster()) {
                return;
            }
            try {
                publishState();
            } catch (Throwable error) {
                logSync("master state publish failed: " + describeError(error));
            } finally {
                if (running && isMaster()) {
                    mainHandler.postDelayed(this, STATE_PUBLISH_INTERVAL_MS);
                }
            }
        }
    };

    public void publishState() {
        long nowNs = SystemClock.elapsedRealtimeNanos();
        // A null state from the host skips the whole publish, so nothing goes out over TCP or UDP
        // that tick. The master also applies its own captured state through applyMasterSyncState.
        PlaybackState state = host.captureSyncState(++stateSeq, nowNs);
        if (state == null) {
            return;
        }
        lastSyncState = state;
        host.applyMasterSyncState(state);
        SyncEnvelope envelope = buildEnvelope(state, "STATE");
        // Send over TCP only while at least one peer is connected.
        if (transport != null) {
            ConnectionHolder server = transport.connection;
            // Counts the server's connections and treats a missing server or cache as zero peers.
            if ((server != null && server.getConnections() != null
                    ? ((ConnectionCache) transport.connection.getConnections()).size() : 0) > 0) {
                transport.broadcast(new SyncSendable(envelope));
            }
        }
        // The header slots are reused for unrelated values: width carries the group CRC, height
        // the session CRC and frameRate the media-path CRC. timelineBaseUs holds the state
        // sequence and timelineLengthUs the anchor time. applyUdpSync reads them back with the
        // same mapping, so the two methods must change together.
        PlaybackState.Item primary = state.findPrimaryItem();
        StateHeader header = new StateHeader();
        header.width = StateHeader.channelCrc(groupId);
        header.height = StateHeader.channelCrc(sessionId);
        header.frameRate = StateHeader.channelCrc(primary == null ? state.cacheKey() : primary.path);
        header.timelineBaseUs = state.loadedAt;
        header.mediaDurationUs = commandSeq;
        header.positionUs = state.lastChecked;
        header.timelineLengthUs = state.baseRevision;
        header.lastUpdateNs = primary == null ? state.expiresAt : primary.startMillis;
        header.sequence = primary == null ? 0L : primary.lengthMillis;
        // A scale of 0, a negative scale or NaN (which also fails the > 0 test) is sent as 1.0.
        header.playbackRate = primary == null || !(primary.scale > 0.0f) ? 1.0f : primary.scale;
        header.kind = primary == null ? 0 : 1;
        header.audioTracks = state.priority;
        // An offset above Integer.MAX_VALUE is sent as 0 instead of as a wrapped int.
        header.flagsExt = primary == null || primary.offsetMillis > Integer.MAX_VALUE
                ? 0 : (int) primary.offsetMillis;
        // Bit 0 of role carries the playing flag, which is the primary item's looping value or the
        // state's enabled value; the other bits are kept. The slave reads it back as (role & 1).
        header.role = (primary != null ? primary.looping : state.enabled) ? header.role | 1 : header.role & ~1;
        StateBroadcaster currentReceiver = receiver;
        // A frame is built only while the broadcaster is both running and in sending mode.
        if (currentReceiver != null && currentReceiver.running && currentReceiver.sending) {
            AtomicReference<byte[]> latestPayload = currentReceiver.latestPayload;
            // 88-byte big-endian frame: magic, version, header fields, CRC32 of the first 84 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(88).order(ByteOrder.BIG_ENDIAN);
            // Byte layout: 4-byte magic, 4 single bytes (version 2, role, kind, padding), 3 ints,
            // 6 longs, a float and 3 ints. That is 4+4+12+48+4+12 = 84 bytes, followed by the
            // 4-byte CRC.
            buffer.putInt(1498104915);
            buffer.put((byte) 2);
            buffer.put((byte) header.role);
            buffer.put((byte) header.kind);
            buffer.put((byte) 0);
            buffer.putInt(header.width);
            buffer.putInt(header.height);
            buffer.putInt(header.frameRate);
            buffer.putLong(header.timelineBaseUs);
            buffer.putLong(header.mediaDurationUs);
            buffer.putLong(header.positionUs);
            buffer.putLong(header.timelineLengthUs);
            buffer.putLong(header.lastUpdateNs);
            buffer.putLong(header.sequence);
            float rate = header.playbackRate;
            // The rate is checked again at write time, so a header whose rate is not positive
            // still goes out as 1.0.
            buffer.putInt(Float.floatToIntBits(rate > 0.0f ? rate : 1.0f));
            buffer.putInt(header.audioTracks);
            buffer.putInt(header.subtitleTracks);
            buffer.putInt(header.flagsExt);
            CRC32 crc = new CRC32();
            // The checksum covers bytes 0 to 83, the whole frame before the CRC slot, and is
            // stored as the low 32 bits.
            crc.update(buffer.array(), 0, 84);
            buffer.putInt((int) crc.getValue());
            // Only the newest frame is kept. A non-null previous value means a frame was
            // overwritten by this one.
            if (latestPayload.getAndSet(buffer.array()) != null) {
                // Count a payload that was replaced before it was sent.
                synchronized (currentReceiver.statsLock) {
                    currentReceiver.replacedFrames++;
                }
            }
            // Wakes any thread waiting on the monitor so the new frame can go out without waiting
            // for a timeout.
            synchronized (currentReceiver.monitor) {
                currentReceiver.monitor.notifyAll();
            }
        }
    }

    public final Runnable clockRequester = new Runnable() {
        @Override
        public void run() {
            if (!running || !isSlave()) {
                return;
            }
            try {
                if (transport != null && transport.isConnected()) {
                    sendTimeRequest();
                }
            } catch (Throwable error) {
                logSync("clock request failed: " + describeError(error));
            } finally {
                if (running && isSlave()) {
                    mainHandler.postDelayed(this, CLOCK_REQUEST_INTERVAL_MS);
                }
            }
        }
    };

    public void sendTimeRequest() {
        SyncEnvelope envelope = SyncEnvelope.ofType("TIME_REQ");
        envelope.v = 3;
        // Each request gets the next sequence number and a t1 stamp; the master echoes both in its
        // TIME_RESP. The caller must have checked that transport is not null.
        envelope.seq = ++timeReqSeq;
        envelope.sendTimeNs = envelope.t1 = SystemClock.elapsedRealtimeNanos();
        envelope.deviceId = deviceId;
        envelope.deviceIp = localIp;
        transport.send(new SyncSendable(envelope));
    }

    public final Runnable udpApplier = new Runnable() {
        @Override
        public void run() {
            if (!running || !isSlave()) {
                return;
            }
            try {
                applyUdpSync();
            } catch (Throwable error) {
                logSync("UDP state apply failed: " + describeError(error));
            } finally {
                if (running && isSlave()) {
                    mainHandler.postDelayed(this, UDP_APPLY_INTERVAL_MS);
                }
            }
        }
    };

    public void applyUdpSync() {
        StateBroadcaster currentReceiver = receiver;
        // Frames are applied only once a master session has been adopted, the clock is locked and
        // no rejoin is pending.
        if (currentReceiver == null || masterSession.isEmpty() || !clock.hasLock() || rejoinPending) {
            return;
        }
        // Taking the snapshot and clearing it in one step means each frame is used at most once. A
        // frame that is overwritten before this runs is never seen.
        StateBroadcaster.StateSnapshot snapshot = currentReceiver.latestState.getAndSet(null);
        if (snapshot == null) {
            return;
        }
        StateHeader header = snapshot.header;
        // Drops frames from another master session and frames that are not newer. Example: with
        // lastAppliedSeq 41, frames 40 and 41 are ignored and 42 is applied.
        if (header == null
                || header.height != StateHeader.channelCrc(masterSession)
                || header.timelineBaseUs <= lastAppliedSeq) {
            return;
        }
        // Master clock times become local ones by subtracting the locked offset. An arm time of 0
        // or less stays 0 and is not converted.
        long anchorTime = header.timelineLengthUs - clock.getOffsetAppliedNs();
        long armTime = header.sequence > 0 ? header.sequence - clock.getOffsetAppliedNs() : 0L;
        if (host.applyCompactSync(header.frameRate, header.lastUpdateNs,
                (header.role & 1) != 0, header.playbackRate,
                anchorTime, armTime, header.positionUs, header.timelineBaseUs)) {
            // Advanced only when the host accepts the frame. After a refusal, a later frame with
            // the same sequence can still be applied.
            lastAppliedSeq = header.timelineBaseUs;
        }
    }

    /**
     * Maps state fields onto the TCP envelope. The speed is always 1.0, and the full state rides
     * along as signageState, which tryRejoin later reads from pendingEnvelope.
     */
    public final SyncEnvelope buildEnvelope(PlaybackState state, String type) {
        SyncEnvelope envelope = SyncEnvelope.ofType(type);
        envelope.v = 3;
        envelope.sessionId = sessionId;
        envelope.seq = state.loadedAt;
        envelope.commandSeq = commandSeq;
        envelope.sendTimeNs = state.baseRevision;
        envelope.masterAnchorTimeNs = state.baseRevision;
        envelope.masterMediaPosUs = state.expiresAt;
        envelope.playing = state.enabled;
        envelope.masterSpeed = 1.0f;
        envelope.curDirName = state.sourceId;
        envelope.curFileName = state.sha256;
        envelope.curPlayListIndex = state.priority;
        envelope.mediaId = state.cacheKey();
        envelope.timelineGeneration = state.lastChecked;
        envelope.deviceId = deviceId;
        envelope.deviceIp = localIp;
        envelope.signageState = state;
        return envelope;
    }

    public static void logSync(String message) {
        Logger.d("[SIGNAGE_SYNC] " + message);
    }

    /**
     * Returns the message when there is one, otherwise the simple class name (a
     * NullPointerException without a message gives "NullPointerException"), and "unknown" for
     * null.
     */
    public static String describeError(Throwable error) {
        return error == null || error.getMessage() == null
                ? error == null ? "unknown" : error.getClass().getSimpleName()
                : error.getMessage();
    }

    /**
     * Returns false for a null or blank id and true otherwise. The first id seen is adopted: the
     * clock and sequences are reset, a rejoin starts, and the receiver is pointed at the trimmed
     * master address. A repeat of the current id changes nothing.
     */
    public final boolean adoptMasterSession(String sessionId) {
        if (sessionId == null || sessionId.trim().isEmpty()) {
            return false;
        }
        if (masterSession.isEmpty()) {
            masterSession = sessionId;
            clock.reset();
            lastAppliedSeq = 0L;
            lastSeenSeq = 0L;
            beginRejoin("master_session_observed");
            StateBroadcaster currentReceiver = receiver;
            if (currentReceiver != null) {
                currentReceiver.masterAddress = masterIp == null ? "" : masterIp.trim();
            }
            return true;
        }
        // A different id means a new master, so clock and sequence state from the old one are
        // thrown away and a fresh rejoin begins.
        if (!masterSession.equals(sessionId)) {
            logSync("sync master session changed");
            masterSession = sessionId;
            clock.reset();
            lastAppliedSeq = 0L;
            lastSeenSeq = 0L;
            beginRejoin("master_session_changed");
        }
        return true;
    }

    /**
     * Only slaves act here. Clearing masterSession stops UDP applies and makes the next
     * adoptMasterSession call treat its id as the first one seen.
     */
    public void resetMasterSession(String reason) {
        if (!isSlave()) {
            return;
        }
        logSync("sync master " + reason + " ip=" + masterIp);
        masterSession = "";
        clock.reset();
        lastAppliedSeq = 0L;
        lastSeenSeq = 0L;
        beginRejoin(reason);
    }

    public void recoverTransport() {
        if (!isSyncActive()) {
            return;
        }
        String currentIp;
        try {
            // A setting may name the LAN address, so that runs and tests can use loopback ones.
            String detected = System.getProperty("sync.local.ip", NetworkUtils.getIPAddress(true));
            currentIp = detected == null ? "" : detected.trim();
        } catch (Throwable ignored) {
            currentIp = "";
        }
        // Losing the LAN address tears the transport down and clears localIp and transportStarted.
        // A slave also re-enters rejoin.
        if (currentIp.isEmpty()) {
            if (transport != null || discovery != null || receiver != null) {
                stopTransport();
            }
            localIp = "";
            transportStarted = false;
            if (isSlave()) {
                beginRejoin("LAN_lost");
            }
            return;
        }
        // Rebuilds when the transport never started, when any of the three objects is missing, or
        // when the device's address has changed since the last start.
        if (!transportStarted || transport == null || discovery == null || receiver == null
                || !currentIp.equals(localIp)) {
            logSync("restore persisted sync transport role=" + role + " group=" + groupId
                    + " oldIp=" + localIp + " newIp=" + currentIp);
            transportStarted = true;
            startTransport();
        }
    }

    public final Runnable rejoinRetry = new Runnable() {
        @Override
        public void run() {
            if (!running || !isSlave() || !rejoinPending) {
                return;
            }
            try {
                tryRejoin();
            } catch (Throwable error) {
                logSync("sync rejoin attempt failed: " + describeError(error));
            } finally {
                if (running && isSlave() && rejoinPending) {
                    mainHandler.postDelayed(this, REJOIN_RETRY_INTERVAL_MS);
                }
            }
        }
    };

    public final Runnable transportRecovery = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            try {
                recoverTransport();
            } catch (Throwable error) {
                logSync("sync transport recovery failed: " + describeError(error));
            } finally {
                if (running) {
                    mainHandler.postDelayed(this, TRANSPORT_RECOVERY_INTERVAL_MS);
                }
            }
        }
    };

    /**
     * Checks run in order: a stored snapshot, the snapshot's program being ready on the host, then
     * a clock lock. Any failure simply returns, and rejoinRetry calls again 50 ms later.
     */
    public final void tryRejoin() {
        if (!running || !isSlave() || !rejoinPending) {
            return;
        }
        PlaybackState syncState = pendingEnvelope == null ? null : pendingEnvelope.signageState;
        if (syncState == null) {
            return;
        }
        if (!host.ensureProgram(syncState.sourceId, syncState.version)) {
            return;
        }
        if (!clock.hasLock()) {
            return;
        }
        long anchorTime = syncState.baseRevision - clock.getOffsetAppliedNs();
        if (!host.applyRejoinSyncState(syncState, anchorTime)) {
            return;
        }
        // Taking the max keeps a UDP frame older than the snapshot from being applied after the
        // rejoin.
        lastAppliedSeq = Math.max(lastAppliedSeq, syncState.loadedAt);
        pendingEnvelope = null;
        rejoinPending = false;
        mainHandler.removeCallbacks(rejoinRetry);
        host.onSyncRejoinPending(false);
        logSync("sync snapshot rejoin released program=" + syncState.sourceKey()
                + " sequence=" + syncState.loadedAt + " clockLocked=" + clock.hasLock());
    }

    /**
     * Only slaves act here. Any held snapshot is dropped, and the retry loop is removed before it
     * is posted so that only one loop runs. The host is told on every call, but a log line is
     * written only when a rejoin starts.
     */
    public final void beginRejoin(String reason) {
        if (!isSlave()) {
            return;
        }
        boolean starting = !rejoinPending;
        rejoinPending = true;
        pendingEnvelope = null;
        mainHandler.removeCallbacks(rejoinRetry);
        mainHandler.post(rejoinRetry);
        host.onSyncRejoinPending(true);
        if (starting) {
            logSync("sync snapshot rejoin pending reason=" + reason);
        }
    }

    /**
     * Has no role check. The host is always told the rejoin is over, but a log line is written
     * only if something was actually pending.
     */
    public final void cancelRejoin(String reason) {
        boolean changed = rejoinPending || pendingEnvelope != null;
        rejoinPending = false;
        pendingEnvelope = null;
        mainHandler.removeCallbacks(rejoinRetry);
        host.onSyncRejoinPending(false);
        if (changed) {
            logSync("sync snapshot rejoin cleared reason=" + reason);
        }
    }

    /**
     * Times already local are returned as they are, and with a clock lock the offset is
     * subtracted. Without a lock only the delay left is kept. Example: target 5.0 s and master now
     * 4.8 s give local now plus 0.2 s; a target before master now clamps to local now.
     */
    public final long toLocalTimeNs(long masterTimeNs, long masterNowNs, boolean alreadyLocal) {
        long nowNs = SystemClock.elapsedRealtimeNanos();
        if (alreadyLocal) {
            return masterTimeNs;
        }
        if (clock.hasLock()) {
            return masterTimeNs - clock.getOffsetAppliedNs();
        }
        // Without a clock lock, keep the remaining delay relative to the master's send time.
        return Math.max(0L, masterTimeNs - masterNowNs) + nowNs;
    }

    public final void scheduleCommand(String command, long targetTimeNs, long masterNowNs, boolean alreadyLocal,
            long commandSequence) {
        if (command != null && !command.trim().isEmpty()) {
            long nowNs = SystemClock.elapsedRealtimeNanos();
            // Nanoseconds are floored to whole milliseconds and a target in the past becomes 0.
            // Example: 30.5 ms ahead gives a 30 ms delay, and 0.9 ms ahead runs at once. Blank or
            // null commands are ignored.
            long delayMs = Math.max(0L, (toLocalTimeNs(targetTimeNs, masterNowNs, alreadyLocal) - nowNs) / 1000000L);
            mainHandler.postDelayed(new DelayedSend(this, command, commandSequence, 1), delayMs);
        }
    }

    public final void schedulePauseRelease(long targetRealtimeNs, long token) {
        // The delay is floored to milliseconds and clamped at 0, then 25 ms is added. Example: a
        // target 100 ms ahead posts at 125 ms, and a target already passed posts at 25 ms.
        long delayMs = Math.max(0L, (targetRealtimeNs - SystemClock.elapsedRealtimeNanos()) / 1000000L) + 25L;
        mainHandler.postDelayed(new PendingSend(this, token, 1), delayMs);
    }
}
