package com.zenmeza;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The S300 terminal stand-in as its operator sees it: what it prints is read, what the operator does
 * is typed on its console.
 */
public class Terminal implements AutoCloseable {

	public static final String PAX_DIR = System.getProperty("pax.dir");

	private final Process process;
	private final Writer console;
	private final List<String> lines = new CopyOnWriteArrayList<>();
	private volatile int seen;

	public Terminal(String port, String... options) throws Exception {
		List<String> command = new ArrayList<>(List.of(PAX_DIR + "/s300", "-p", port));
		command.addAll(List.of(options));
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		console = process.outputWriter();
		BufferedReader reader = process.inputReader();
		Thread thread = new Thread(() -> reader.lines().forEach(lines::add));
		thread.setDaemon(true);
		thread.start();
		expect("S300 terminal on " + port);
	}

	/** Waits for a printed line holding text, after the line last waited for. */
	public String expect(String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			for (int i = seen; i < lines.size(); i++) {
				if (lines.get(i).contains(text)) {
					seen = i + 1;
					return lines.get(i);
				}
			}
		}
		fail("The terminal did not print \"" + text + "\" after line " + seen + " of " + lines);
		return null;
	}

	/** The lines printed since the line last waited for that hold text. */
	public long count(String text) {
		return lines.subList(seen, lines.size()).stream().filter(line -> line.contains(text)).count();
	}

	public void type(String line) throws Exception {
		console.write(line + "\n");
		console.flush();
	}

	/** Types line once the terminal prints prompt, while the caller waits for the terminal. */
	public Thread answer(String prompt, String line) {
		Thread thread = new Thread(() -> {
			try {
				expect(prompt);
				type(line);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.start();
		return thread;
	}

	/** Stops (true) or resumes the terminal, as one that hangs: its port stays but nothing answers. */
	public void hang(boolean stopped) throws Exception {
		new ProcessBuilder("kill", stopped ? "-STOP" : "-CONT", "" + process.pid()).start().waitFor();
	}

	@Override
	public void close() throws Exception {
		hang(false);
		process.destroy();
		process.waitFor();
	}
}
