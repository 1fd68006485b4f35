/*
 * Interface through which an implementer is given a status string, an integer rssi value and a
 * handbrake status string.
 */
package com.elsatec.gateunlock.model;

public interface ProgBarIn {

    void setStatus(String status);

    void setRssi(int rssi);

    void setHandbrakeStatus(String handbrakeStatus);
}
