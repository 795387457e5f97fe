/*
 * Tests the command handler bound to the plugin's menu, which writes a Spring Batch source file
 * into a fixed batch folder and reports the result in a dialog. The handler is found through
 * plugin.xml and run with a shell in its evaluation context. A UI timer records the dialog's
 * title, label text and the file length at that moment, then closes the dialog. The tests check
 * the generated text, compile the file and run its writer and reader against in-memory H2, and
 * check the error path where a plain file sits at the folder's path.
 */
package solnorex.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.database.JdbcBatchItemWriter;
import org.springframework.batch.item.database.JdbcPagingItemReader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GenerateDbToDbBatchHandlerTest {

	private static final File BATCH = new File("C:\\Users\\devuser\\Documents\\work\\acme\\SpiderDemoApplication"
			+ File.separator + "Generated" + File.separator + "batch");
	/**
	 * Every test reads the generated file from this path, so the handler must write to this same
	 * location.
	 */
	private static final File GENERATED = new File(BATCH, "DbToDbBatch.java");

	private String title;
	private String message;
	/**
	 * Lets a test compare the file length seen while the dialog was open with the final length.
	 */
	private long lengthWhenShown;

	@BeforeEach
	public void removeBatchFolder() {
		// The file is deleted first because File.delete fails on a non-empty directory; the second
		// call also removes a plain file left by the error test.
		GENERATED.delete();
		BATCH.delete();
	}

	@Test
	public void menuCommandWritesTemplateAndNamesIt() throws Exception {
		runFromMenu();
		String code = Files.readString(GENERATED.toPath());
		assertTrue(code.startsWith("package batch;\n\n// 필요한 패키지와 클래스 import\n"));
		assertTrue(code.contains("public class DbToDbBatch {"));
		assertTrue(code.contains("factory.setFromClause(\"FROM TABLE_NAME\");"));
		assertTrue(code.contains(".sql(\"INSERT INTO table_name (id) VALUES (:id)\")\n"));
		assertTrue(code.contains("\nimport org.springframework.jdbc.core.namedparam.MapSqlParameterSource;\n"));
		assertEquals("Code Generated", title);
		assertEquals("Code generated successfully at: " + GENERATED.getPath(), message);
		// Equal lengths show the file was fully written before the success dialog appeared.
		assertEquals(GENERATED.length(), lengthWhenShown);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void generatedJobCompilesAndCopiesARow() throws Exception {
		runFromMenu();
		File classes = new File("generated-classes");
		// Compiles with the test classpath so the generated imports resolve, and with UTF-8
		// because the template holds non-ASCII comment text; a result of 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-encoding", "UTF-8",
				"-cp", System.getProperty("surefire.test.class.path"), "-d", classes.getPath(), GENERATED.getPath()));
		JdbcDataSource source = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table
		// created here still exists for the writer and reader.
		source.setURL("jdbc:h2:mem:copy;DB_CLOSE_DELAY=-1");
		new JdbcTemplate(source).execute("CREATE TABLE table_name (id VARCHAR(10))");
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader())) {
			// The same data source is passed as both of the first two constructor arguments, so
			// the row written is read back from the same database.
			Object batch = loader.loadClass("batch.DbToDbBatch").getConstructors()[0].newInstance(source, source, null, null);
			JdbcBatchItemWriter<Map<String, Object>> writer = (JdbcBatchItemWriter<Map<String, Object>>) batch.getClass()
					.getMethod("writer").invoke(batch);
			// afterPropertiesSet checks the writer's settings before it is used, as a Spring
			// context would.
			writer.afterPropertiesSet();
			writer.write(Chunk.of(Map.of("id", "7")));
			JdbcPagingItemReader<Map<String, Object>> reader = (JdbcPagingItemReader<Map<String, Object>>) batch.getClass()
					.getMethod("reader").invoke(batch);
			// The reader must be initialised and opened before read returns rows.
			reader.afterPropertiesSet();
			reader.open(new ExecutionContext());
			assertEquals(Map.of("id", "7"), reader.read());
		}
	}

	@Test
	public void fileWhereBatchFolderShouldBeShowsError() throws Exception {
		BATCH.getParentFile().mkdirs();
		// A plain empty file at the folder's path blocks creation of the batch folder.
		BATCH.createNewFile();
		runFromMenu();
		assertEquals("Error", title);
		assertTrue(message.startsWith("Failed to generate code: "), message);
		assertTrue(BATCH.isFile());
		// The blocking file is left in place and still empty.
		assertEquals(0, BATCH.length());
	}

	private void runFromMenu() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		EvaluationContext context = new EvaluationContext(null, shell);
		context.addVariable(ISources.ACTIVE_SHELL_NAME, shell);
		// The handler's dialog blocks execute, so this callback runs on the UI thread after 500 ms
		// and closes every child shell of the parent shell, letting execute return; if several
		// exist, the last one's values are kept.
		shell.getDisplay().timerExec(500, () -> {
			for (Shell dialog : shell.getShells()) {
				title = dialog.getText();
				message = labelText(dialog);
				lengthWhenShown = GENERATED.length();
				dialog.close();
			}
		});
		try {
			menuHandler().execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
		} finally {
			// Disposing in finally releases the shell even when the handler throws.
			shell.dispose();
		}
	}

	/**
	 * Resolves the handler the way the workbench would: the first command id in the first menu
	 * contribution, then the handler element with a matching commandId, created through its
	 * no-argument constructor.
	 */
	private AbstractHandler menuHandler() throws Exception {
		Document plugin;
		try (InputStream in = getClass().getResourceAsStream("/plugin.xml")) {
			plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		Element menu = (Element) plugin.getElementsByTagName("menuContribution").item(0);
		String commandId = ((Element) menu.getElementsByTagName("command").item(0)).getAttribute("commandId");
		NodeList handlers = plugin.getElementsByTagName("handler");
		for (int i = 0; i < handlers.getLength(); i++) {
			Element handler = (Element) handlers.item(i);
			if (handler.getAttribute("commandId").equals(commandId)) {
				return (AbstractHandler) Class.forName(handler.getAttribute("class")).getDeclaredConstructor().newInstance();
			}
		}
		// fail always throws, and its generic return type lets it stand as this method's return
		// value.
		return fail("no handler is bound to the menu's command " + commandId);
	}

	/**
	 * Collects label text depth-first, because a dialog can place its labels inside nested
	 * composites.
	 */
	private static String labelText(Composite composite) {
		String text = "";
		for (Control control : composite.getChildren()) {
			if (control instanceof Label) {
				text += ((Label) control).getText();
			} else if (control instanceof Composite) {
				text += labelText((Composite) control);
			}
		}
		return text;
	}
}
