package com.pelverix.android;

import java.net.InetSocketAddress;

/**
 * Contains public and internal addresses for a player.
 */
public final class PlayerIpContainer {

    /** The public address. */
    private final InetSocketAddress publicAddress;
    
    /** The internal address. */
    private final InetSocketAddress internalAddress;
    
    /**
     * Initialize with public and internal address.
     *
     * @param publicAddress the public address.
     * @param internalAddress the internal address.
     */
    private PlayerIpContainer(final InetSocketAddress publicAddress, final InetSocketAddress internalAddress) {
        this.publicAddress = publicAddress;
        this.internalAddress = internalAddress;
    }
    
    /**
     * Creates a player ip container from primitive types.
     *
     * @param publicHost the public host name. 
     * @param publicPort the public port.
     * @param internalHost the internal host name.
     * @param internalPort the internal port.
     */
    public static PlayerIpContainer create(final String publicHost, final Number publicPort, final String internalHost, final Number internalPort) {

        final InetSocketAddress publicAddress;
        if (publicHost != null && publicPort != null) {
            publicAddress = new InetSocketAddress(publicHost, ((Integer) publicPort).intValue());
        } else {
            publicAddress = null;
        }
        
        final InetSocketAddress internalAddress;
        if (internalHost != null && internalPort != null) {
            internalAddress = new InetSocketAddress(internalHost, ((Integer) internalPort).intValue());
        } else {
            internalAddress = null;
        }
        
        // if both are null, there is no container
        return publicAddress != null || internalAddress != null ? new PlayerIpContainer(publicAddress, internalAddress) : null;
    }

    /**
     * @return the public address.
     */
    public final InetSocketAddress getPublicAddress() {
        return publicAddress;
    }

    /**
     * @return the internal address.
     */
    public final InetSocketAddress getInternalAddress() {
        return internalAddress;
    }

    /**
     * @return true if the current container matches the address provided.
     */
    public final boolean matchesAddress(final InetSocketAddress address) {
        return address.equals(internalAddress) || address.equals(publicAddress);
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((internalAddress == null) ? 0 : internalAddress.hashCode());
        result = prime * result + ((publicAddress == null) ? 0 : publicAddress.hashCode());
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PlayerIpContainer other = (PlayerIpContainer) obj;
        if (internalAddress == null) {
            if (other.internalAddress != null) {
                return false;
            }
        } else if (!internalAddress.equals(other.internalAddress)) {
            return false;
        }
        if (publicAddress == null) {
            if (other.publicAddress != null) {
                return false;
            }
        } else if (!publicAddress.equals(other.publicAddress)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "PlayerIpContainer [mPublic=" + publicAddress + ", mInternal=" + internalAddress + "]";
    }
}
