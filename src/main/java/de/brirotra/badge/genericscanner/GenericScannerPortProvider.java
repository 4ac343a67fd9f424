package de.brirotra.badge.genericscanner;

import com.fazecast.jSerialComm.SerialPort;

public class GenericScannerPortProvider {

	/**
	 * One entry per serial port of the system: [0] display label, [1] port name.
	 */
	public static String[][] getPortInformation() {
		SerialPort[] ports = SerialPort.getCommPorts();
		String[][] portInformation = new String[ports.length][];
		for ( int i = 0; i < ports.length; i++ ) {
			String portName = ports[i].getSystemPortName();
			// The description is the same for ports of one kind, so the port name tells them apart.
			portInformation[i] = new String[] { ports[i].getDescriptivePortName() + " (" + portName + ")", portName };
		}
		return portInformation;
	}
}
