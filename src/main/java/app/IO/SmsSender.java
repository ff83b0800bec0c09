package app.IO;

import app.ADR.PlaceRecord;
import app.KeyBuilder;
import app.AppUtil;
import app.DeviceInfo;
import app.Storage;
import math.GeoPoint;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Worker thread used for SMS receiving and message send flows.
 */
public final class SmsSender extends HttpTransfer implements Runnable {

    /**
     * Singleton SMS thread instance.
     */
    private static SmsSender instance;
    /**
     * Default SMS listener port.
     */
    public static int port = 50301;
    /**
     * Default phone number.
     */
    public static String phoneNumber = "+31600000000";
    /**
     * SMS listener callback.
     */
    private SmsListener listener2;
    /**
     * Current active message connection.
     */
    private MessageConnection connection2;
    /**
     * Whether the receive loop is running.
     */
    private boolean running;
    /**
     * Current single recipient address.
     */
    private String address;
    /**
     * Current recipient address list.
     */
    private String[] addresses;
    /**
     * Current text message payload.
     */
    private String message;
    /**
     * Whether address port should be appended.
     */
    private boolean withPort;
    /**
     * Last mapped SMS operation result code.
     */
    private int result;
    /**
     * Inbound error counter, reset on each receive attempt.
     */
    private int errorCount;
    /**
     * Number of received fix messages.
     */
    public int fixCount;
    /**
     * True when thread should stay in passive receive mode.
     */
    private boolean receiveMode;

    /**
     * Last received tracked position.
     */
    public GeoPoint tracker;

    /**
     * Create receiver thread state.
     */
    public SmsSender() {
        receiveMode = true;
    }

    /**
     * Create outbound SMS send thread state.
     */
    public SmsSender(String[] addresses, String message, boolean withPort, SmsListener listener) {
        this.addresses = addresses;
        this.message = message;
        this.withPort = withPort;
        listener2 = listener;
    }

    /**
     * Create outbound single-recipient SMS send thread state.
     */
    public SmsSender(String address, String message, boolean withPort, SmsListener listener) {
        this.address = address;
        this.message = message;
        this.withPort = withPort;
        listener2 = listener;
    }

    /**
     * Stop the running SMS receiver, if any.
     */
    public static void stopReceiver() {
        SmsSender thread;
        if ((thread = instance) == null) {
            return;
        }
        thread.stopReceiving();
    }

    /**
     * Return current SMS helper thread instance.
     */
    public static SmsSender getInstance() {
        return instance;
    }

    /**
     * Create the receiver instance and start it.
     */
    public static void startReceiver() {
        SmsSender thread;
        thread = new SmsSender();
        instance = thread;
        thread.startRequest();
    }

    /**
     * Return whether the receive loop is running.
     */
    public static boolean isReceiving() {
        if (instance == null) {
            return false;
        }
        return instance.running;
    }

    /**
     * Handle fix payload and update current tracker fix.
     */
    private void handleFix(KeyBuilder buffer) {
        if (tracker == null) {
            tracker = new GeoPoint();
        }
        tracker.setX(AppUtil.parseIntOrZero(buffer.nextToken()));
        tracker.setY(AppUtil.parseIntOrZero(buffer.nextToken()));
        fixCount++;
    }

    /**
     * Parse waypoint payload and persist it as imported location.
     */
    private static void handlePosition(String sender, KeyBuilder buffer) {
        PlaceRecord waypoint;
        (waypoint = new PlaceRecord()).phone = sender;
        waypoint.location.setX(AppUtil.parseIntOrZero(buffer.nextToken()));
        waypoint.location.setY(AppUtil.parseIntOrZero(buffer.nextToken()));
        waypoint.name = buffer.nextToken();
        waypoint.flags = 5;
        Storage.addFavorite(waypoint);
    }

    /**
     * Parse incoming text payload and route to command handler.
     */
    private void dispatch(String sender, String text) {
        String command;
        KeyBuilder buffer;
        buffer = new KeyBuilder(text);
        command = buffer.nextToken();
        if (command.equals("N4APOS")) {
            handlePosition(sender, buffer);
            return;
        }
        if (command.equals("N4AFM")) {
            handleFix(buffer);
            return;
        }
        if (command.equals("N4AOWN")) {
            handleOwner(buffer);
        }
    }

    /**
     * Persist owner profile from payload.
     */
    private static void handleOwner(KeyBuilder buffer) {
        PlaceRecord waypoint;
        if (!(waypoint = new PlaceRecord()).readFrom(buffer, false)) {
            return;
        }
        Storage.ownerProfile = waypoint;
        Storage.saveOwnerProfile();
    }

    /**
     * Stop the receive loop and wait up to one second for it to end.
     */
    private void stopReceiving() {
        int timeout;
        if (!running) {
            return;
        }
        cancelled = true;
        try {
            connection2.close();
        } catch (Throwable ex) {
        }
        timeout = AppUtil.currentTimeMillisInt();
        while (running && AppUtil.currentTimeMillisInt() - timeout < 1000) {
            AppUtil.sleep(200);
        }
    }

    /**
     * Start SMS receiver loop until stopped.
     */
    private void receiveLoop() {
        String target;
        target = new StringBuffer().append("sms://:").append(port).toString();
        try {
            connection2 = (MessageConnection) Connector.open(target);
        } catch (Throwable ex) {
            connection2 = null;
        }
        while (!cancelled && connection2 != null) {
            try {
                Message message;
                running = true;
                errorCount = 0;
                if ((message = connection2.receive()) != null) {
                    target = message.getAddress();
                    if (message instanceof TextMessage) {
                        dispatch(target, ((TextMessage) message).getPayloadText());
                    } else {
                        ((BinaryMessage) message).getPayloadData();
                    }
                }
            } catch (Throwable ex) {
                errorCount++;
            }
            if (!cancelled) {
                AppUtil.sleep(1000);
            }
        }
        connection2 = null;
        running = false;
    }

    /**
     * Thread start entry point
     */
    public void run() {
        if (receiveMode) {
            DeviceInfo.detectSms();
            if (DeviceInfo.hasSms) {
                receiveLoop();
            }
            return;
        }
        result = 0;
        if (addresses != null) {
            for (int i = 0; i < addresses.length && !cancelled; i++) {
                address = addresses[i];
                if (address == null || address.length() <= 0) {
                    continue;
                }
                sendText();
            }
        } else {
            sendText();
        }
        if (listener2 == null) {
            return;
        }
        if (cancelled) {
            listener2.onDone(this, 10002);
        } else {
            listener2.onDone(this, result);
        }
    }

    /**
     * Send single text message to selected recipient address.
     */
    private void sendText() {
        String url;
        TextMessage message;
        url = new StringBuffer().append("sms://").append(address).toString();
        if (withPort) {
            url = new StringBuffer().append(url).append(":").append(port).toString();
        }
        System.out.println(url);
        try {
            connection2 = (MessageConnection) Connector.open(url);
            (message = (TextMessage) connection2.newMessage("text")).setAddress(url);
            message.setPayloadText(this.message);
            connection2.send(message);
        } catch (Throwable ex) {
            result = 10001;
        }
        try {
            if (connection2 != null) {
                connection2.close();
            }
        } catch (Throwable ex) {
        }
    }
}
