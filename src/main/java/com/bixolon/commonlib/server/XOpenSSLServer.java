/*
 * Gives each server-side SSL connection a slot number and passes that number to native routines
 * that handshake, encrypt, decrypt and move data for the slot. A static table of 128 flags, shared
 * by all instances, records which slots are taken, and the constructor claims the lowest free one.
 * Each instance method forwards to its native overload with the held index. Disconnect frees the
 * slot after the native disconnect.
 */
package com.bixolon.commonlib.server;

import java.io.FileDescriptor;

public class XOpenSSLServer {

	private static boolean[] usedSlots = new boolean[128];
	private int idx = -1;

	public XOpenSSLServer() {
		getIndex();
	}
	
	/**
	 * Claims a slot only while idx is -1, so a second call keeps the current slot; when all 128
	 * are taken, idx stays -1.
	 */
	private void getIndex() {
        if (idx == -1) {
            for(int i = 0 ; i < usedSlots.length ; i++) {
                if(!usedSlots[i]) {
                    idx = i;
                    usedSlots[i] = true;
                    return;
                }
            }
        }
    }
	
	public static native void CleanUp();
	public static native void StartUp(int method, String rootCAPath, String rootKeyFile);

	public boolean Accepted(int socketId) {
		// Claims a slot again if removeIndex freed it, so the object can accept again after
		// Disconnect.
		getIndex();
		return Accepted(idx, socketId);
	}
	public native boolean Accepted(int idx, int socketId);
	
	public boolean Accepted(FileDescriptor fd) {
		getIndex();
		return Accepted(idx, fd);
	}
	public native boolean Accepted(int idx, FileDescriptor fd);

	public void Disconnect() {
		Disconnect(idx);
		removeIndex();
	}
	public native void Disconnect(int idx);

	public byte[] GetDecryption(byte[] data, int size) {
		return GetDecryption(idx, data, size);
	}	
	public native byte[] GetDecryption(int idx, byte[] data, int size);
	
	public byte[] GetEncryption(byte[] data, int size) {
		return GetEncryption(idx, data, size);
	}	
	public native byte[] GetEncryption(int idx, byte[] data, int size);
	
	public String GetStateString() {
		return GetStateString(idx);
	}	
	public native String GetStateString(int idx);
	
	public byte[] Receive() {
		return Receive(idx);
	}	
	public native byte[] Receive(int idx);
	
	public byte[] ReceiveAsync() {
		return ReceiveAsync(idx);
	}	
	public native byte[] ReceiveAsync(int idx);
	
	public int Send(byte[] data, int size) {
		return Send(idx, data, size);
	}	
	public native int Send(int idx, byte[] data, int size);

	public int SendAsync(byte[] data, int size) {
		return SendAsync(idx, data, size);
	}	
	public native int SendAsync(int idx, byte[] data, int size);
	
	public void removeIndex() {
        if (idx != -1) {
            usedSlots[idx] = false;
            idx = -1;
        }
    }
}
