package com.teltetix.falcon;

import java.net.InetAddress;

/**
 * Projector discovery types; PlayerPool only reads a found projector's address.
 */
public class Falcon {

    public static class ProjectorInfo {
        private final InetAddress address;

        public ProjectorInfo(InetAddress address) {
            this.address = address;
        }

        public InetAddress getAddress() {
            return address;
        }
    }
}
