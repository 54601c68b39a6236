/*
 * Stand-in (test double): the simulated terminal's receipt printer. It prints text line by line
 * onto its paper; when the paper runs out it stops and refuses to print until paper is loaded and
 * it is initialised again.
 */
package standin;

public class Printer {
	static final int NORMAL = 0, OUT_OF_PAPER = 2;
	private final StringBuilder printed = new StringBuilder();
	private int paper = 1000;
	private boolean fault;

	Printer(Terminal t) {
		t.handle(0x0F01, r -> {
			synchronized (this) {
				fault = paper == 0;
			}
			return new Tlv();
		});
		t.handle(0x0F02, r -> print(r.getString(1)));
		t.handle(0x0F03, r -> new Tlv().put(1, status(), 1));
	}

	/** Loads paper for the given number of lines. */
	public synchronized void loadPaper(int lines) {
		paper = lines;
	}

	/** Everything printed so far. */
	public synchronized String printed() {
		return printed.toString();
	}

	private synchronized int status() {
		return fault || paper == 0 ? OUT_OF_PAPER : NORMAL;
	}

	private synchronized Tlv print(String text) throws Terminal.Failure {
		for (String line : text.split("\n")) {
			if (status() != NORMAL) {
				fault = true;
				throw new Terminal.Failure("E2");
			}
			paper--;
			printed.append(line).append('\n');
		}
		return new Tlv();
	}
}
