/*
 * Package-private contract for sending and receiving android Message objects through a Messenger
 * and for broadcasting a named checksum.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessengerBridge {

    /*package*/ abstract void broadcastChecksum(String name, long checksum);

    /*package*/ abstract void receiveMessage(Message msg);

    /*package*/ abstract void sendMessage(Message msg);

    /*package*/ abstract Messenger getMessenger();

}
