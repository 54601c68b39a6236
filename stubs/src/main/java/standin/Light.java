/*
 * Stand-in (test double): the simulated terminal's indicator light, lit in a colour, blinking
 * with a period, for a time.
 */
package standin;

public class Light {
	private int colour, period;
	private long until;

	Light(Terminal t) {
		t.handle(0x0301, r -> {
			synchronized (this) {
				period = r.getInt(1);
				colour = r.get(2)[0];
				until = System.currentTimeMillis() + r.getInt(3);
			}
			return new Tlv();
		});
	}

	/** The colour (ordinal) the light shows now, or -1 when it is off. */
	public synchronized int colour() {
		return System.currentTimeMillis() < until ? colour : -1;
	}

	/** The blink period in ms of the last lighting. */
	public synchronized int period() {
		return period;
	}
}
