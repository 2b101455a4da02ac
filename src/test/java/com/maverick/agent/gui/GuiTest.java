package com.maverick.agent.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.maverick.agent.gui.listener.AddListener;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs the program's windows as a user does: each step waits, in the program's own event loop, for the
 * window with its title, then acts on it. Tests run in target/run, where Keys/ is their own.
 */
abstract class GuiTest {

	static final File KEYS = new File("Keys");

	private record Step(String title, Consumer<Shell> action) {
	}

	private final Deque<Step> steps = new ArrayDeque<>();
	private long deadline;

	@BeforeEach
	void resetTheProgram() throws Exception {
		Main.masterPassword = null;
		Main.keyStore.removeAllIdentities();
		FileUtils.deleteDirectory(KEYS);
	}

	@AfterEach
	void everyWindowCame() {
		assertTrue(steps.isEmpty(), "never came: " + steps.stream().map(Step::title).toList());
	}

	@AfterEach
	void disposeTheDisplay() {
		Display display = Display.findDisplay(Thread.currentThread());
		if (display != null) {
			display.dispose();
		}
	}

	/** The next window with this title gets this action. */
	GuiTest on(String title, Consumer<Shell> action) {
		steps.add(new Step(title, action));
		return this;
	}

	/** The next native message box whose title or message holds this text is answered with Escape. */
	GuiTest onMessage(String text) {
		return on(text, null);
	}

	/** Starts the steps in the display that this thread has or is about to make. */
	void drive() {
		Thread ui = Thread.currentThread();
		deadline = System.currentTimeMillis() + 20000;
		Thread watcher = new Thread(() -> {
			while (true) {
				Display display = Display.findDisplay(ui);
				try {
					display.asyncExec(() -> next(display));
					return;
				} catch (RuntimeException notYetMade) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		watcher.setDaemon(true);
		watcher.start();
	}

	private void next(Display display) {
		if (steps.isEmpty() || display.isDisposed()) {
			return;
		}
		display.timerExec(50, () -> next(display));
		Step step = steps.peek();
		if (step.action() == null) {
			if (openMessage(display).contains(step.title())) {
				steps.poll();
				escape(display);
				deadline = System.currentTimeMillis() + 20000;
			}
		} else {
			for (Shell shell : display.getShells()) {
				if (shell.getText().equals(step.title())) {
					steps.poll();
					deadline = System.currentTimeMillis() + 20000;
					step.action().accept(shell);
					return;
				}
			}
		}
		if (System.currentTimeMillis() > deadline) {
			escape(display); // a message box the steps did not expect would block the failure
			throw new AssertionError("No window \"" + step.title() + "\"");
		}
	}

	private static String openMessage(Display display) {
		try {
			Method modal = Display.class.getDeclaredMethod("getModalDialog");
			modal.setAccessible(true);
			Dialog dialog = (Dialog) modal.invoke(display);
			return dialog instanceof MessageBox box ? box.getText() + "\n" + box.getMessage() : "\0";
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void escape(Display display) {
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event event = new Event();
			event.type = type;
			event.keyCode = SWT.ESC;
			event.character = SWT.ESC;
			display.post(event);
		}
	}

	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite composite) {
				found.addAll(find(composite, type));
			}
		}
		return found;
	}

	static Button button(Shell shell, String text) {
		Button found = find(shell, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst()
				.orElse(null);
		assertNotNull(found, "no button " + text);
		return found;
	}

	/** Types into the text fields of the window in order, then presses its button. */
	static void enter(Shell shell, String button, String... texts) {
		List<Text> fields = find(shell, Text.class);
		assertEquals(texts.length, fields.size());
		for (int i = 0; i < texts.length; i++) {
			fields.get(i).setText(texts[i]);
		}
		button(shell, button).notifyListeners(SWT.Selection, new Event());
	}

	static AddListener addListener(Shell shell) {
		return button(shell, "Add").getTypedListeners(SWT.Selection, AddListener.class).findFirst().get();
	}

	static String labels(Shell shell) {
		StringBuilder text = new StringBuilder();
		find(shell, Label.class).forEach(label -> text.append(label.getText()).append('\n'));
		return text.toString();
	}

	/** Calls a private method of the program as its own button would, failing with what it threw. */
	static Object invoke(Object target, String name, Object... args) {
		try {
			for (Method method : target.getClass().getDeclaredMethods()) {
				if (method.getName().equals(name)) {
					method.setAccessible(true);
					return method.invoke(target, args);
				}
			}
			throw new AssertionError("no method " + name);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Error error ? error : new AssertionError(e.getCause());
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A private key file as ssh-keygen writes it, in files/, with its .pub beside it. */
	static File keygen(String name, String passphrase, String... options) throws Exception {
		File file = new File("files", name);
		FileUtils.forceMkdirParent(file);
		file.delete();
		new File("files", name + ".pub").delete();
		List<String> command = new ArrayList<>(List.of("ssh-keygen", "-q", "-C", "", "-N", passphrase, "-f",
				file.getPath()));
		command.addAll(List.of(options.length > 0 ? options : new String[] { "-t", "ed25519" }));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return file;
	}
}
