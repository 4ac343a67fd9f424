/*
 * Integration test that drives the scanner preference page inside a real workbench preference
 * dialog, backed by pseudo-terminals that socat links under /dev so that serial port enumeration
 * reports them. Before each test, the saved port is cleared and the provider id is set on the
 * configuration node "badge". Each test then opens the dialog without blocking and finds widgets
 * by walking the control tree. Radio buttons are matched by the port name stored as their data.
 * Clicks are simulated by firing Selection events directly.
 */
package de.brirotra.badge.genericscanner.preferences;

import static org.junit.Assert.*;

import de.brirotra.badge.genericscanner.GenericScannerPlugin;
import de.brirotra.badge.genericscanner.GenericScannerPortProvider;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.*;

public class GenericScannerPreferencePageIT {

	private static final String PAGE_ID = "de.brirotra.badge.genericscanner.preferences.GenericScannerPreferencePage";
	private static final String PROVIDER_ID = "de.brirotra.badge.genericscanner.provider";
	/**
	 * Holds the socat processes so that removePorts can destroy them all, which also removes their
	 * /dev links.
	 */
	private static final List<Process> ports = new ArrayList<>();

	private PreferenceDialog dialog;
	private GenericScannerPreferencePage page;

	@BeforeClass
	public static void makePorts() throws Exception {
		makePort( "ttyGS0" );
		makePort( "ttyGS1" );
	}

	@AfterClass
	public static void removePorts() {
		ports.forEach( Process::destroy );
	}

	@Before
	public void reset() {
		savePort( "" );
		setProvider( PROVIDER_ID );
	}

	@After
	public void close() {
		dialog.close();
	}

	@Test
	public void listsEachReportedPortWithTheSavedOneSelected() {
		savePort( "ttyGS1" );
		open();
		assertEquals( "Generic Barcode Scanner Settings", page.getDescription() );
		assertEquals( "Communication Port", group().getText() );
		String[][] portInformation = GenericScannerPortProvider.getPortInformation();
		// The group has one radio per port reported at run time, so any real system ports are
		// counted alongside the socat ones.
		assertEquals( portInformation.length, group().getChildren().length );
		for ( String[] port : portInformation ) {
			assertEquals( port[0], radio( port[1] ).getText() );
			assertEquals( port[1].equals( "ttyGS1" ), radio( port[1] ).getSelection() );
		}
		// Ports of one kind share a description, so only the port name appended in the label keeps
		// these two labels apart.
		assertNotEquals( radio( "ttyGS0" ).getText(), radio( "ttyGS1" ).getText() );
	}

	@Test
	public void applyAndCloseSavesThePortName() {
		open();
		select( "ttyGS0" );
		// Matched through the button's data, where the dialog stores its button ids.
		press( IDialogConstants.OK_ID );
		assertEquals( "ttyGS0", InstanceScope.INSTANCE.getNode( "de.brirotra.badge.genericscanner" ).get( PreferenceConstants.P_PORT_NAME, null ) );
	}

	@Test
	public void restoreDefaultsClearsTheSelectionAndApplyClearsThePort() {
		savePort( "ttyGS0" );
		open();
		press( "Restore Defaults" );
		assertFalse( radio( "ttyGS0" ).getSelection() );
		press( "Apply" );
		// A null result shows that the key is absent from the instance scope, not that it holds an
		// empty value.
		assertNull( InstanceScope.INSTANCE.getNode( "de.brirotra.badge.genericscanner" ).get( PreferenceConstants.P_PORT_NAME, null ) );
	}

	@Test
	public void showingThePageAgainListsNewPortsAndKeepsTheChoice() throws Exception {
		open();
		select( "ttyGS1" );
		// ttyGS2 appears only while the page is hidden, so finding it afterwards shows that the
		// page re-reads the ports when it is shown again.
		show( "org.eclipse.ui.preferencePages.Workbench" );
		makePort( "ttyGS2" );
		show( PAGE_ID );
		assertNotNull( radio( "ttyGS2" ) );
		assertTrue( radio( "ttyGS1" ).getSelection() );
	}

	@Test
	public void portGroupFollowsTheProviderUntilThePageIsDisposed() throws Exception {
		setProvider( "another.provider" );
		open();
		// all(group()) includes the group itself, so the group and every radio must have this
		// enabled state.
		assertEnabled( false );
		setProvider( PROVIDER_ID );
		assertEnabled( true );
		assertTrue( listensToProvider() );
		dialog.close();
		// Closing the dialog must remove the page from the node's listeners.
		assertFalse( listensToProvider() );
	}

	private void open() {
		dialog = PreferencesUtil.createPreferenceDialogOn( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), PAGE_ID, null, null );
		// Without this, open would block the UI thread and the test could not continue.
		dialog.setBlockOnOpen( false );
		dialog.open();
		page = (GenericScannerPreferencePage) dialog.getSelectedPage();
	}

	private void show(String pageId) {
		dialog.getTreeViewer().setSelection( new StructuredSelection( dialog.getPreferenceManager().find( pageId ) ) );
	}

	private Group group() {
		return (Group) all( page.getControl() ).stream().filter( Group.class::isInstance ).findFirst().get();
	}

	private Button radio(String portName) {
		// Returns null when no control in the group carries that port name.
		return (Button) all( group() ).stream().filter( control -> portName.equals( control.getData() ) ).findFirst().orElse( null );
	}

	private void select(String portName) {
		// Calling setSelection neither deselects sibling radios nor fires an event, so each
		// radio's state is set here and the event is sent by hand.
		for ( Control radio : group().getChildren() ) {
			((Button) radio).setSelection( radio == radio( portName ) );
		}
		radio( portName ).notifyListeners( SWT.Selection, null );
	}

	private void press(Object textOrId) {
		all( dialog.getShell() ).stream()
				.filter( control -> control instanceof Button
						&& (textOrId.equals( control.getData() ) || textOrId.equals( ((Button) control).getText().replace( "&", "" ) )) )
				.findFirst().get().notifyListeners( SWT.Selection, null );
	}

	private void assertEnabled(boolean enabled) {
		for ( Control control : all( group() ) ) {
			assertEquals( enabled, control.getEnabled() );
		}
	}

	private boolean listensToProvider() throws Exception {
		Object node = ConfigurationScope.INSTANCE.getNode( "badge" );
		Class<?> type = node.getClass();
		// Walks up the superclasses to the class that declares the private listener field.
		while (!type.getSimpleName().equals( "EclipsePreferences" )) {
			type = type.getSuperclass();
		}
		Field listeners = type.getDeclaredField( "preferenceChangeListeners" );
		listeners.setAccessible( true );
		// Checks the page object itself, not merely whether any listener is registered.
		return List.of( ((ListenerList<?>) listeners.get( node )).getListeners() ).contains( page );
	}

	private static List<Control> all(Control control) {
		// Pre-order traversal: the control comes first, then each child's subtree in turn.
		List<Control> controls = new ArrayList<>( List.of( control ) );
		if (control instanceof Composite) {
			for ( Control child : ((Composite) control).getChildren() ) {
				controls.addAll( all( child ) );
			}
		}
		return controls;
	}

	private static void savePort(String portName) {
		GenericScannerPlugin.getDefault().getPreferenceStore().setValue( PreferenceConstants.P_PORT_NAME, portName );
	}

	private static void setProvider(String providerId) {
		ConfigurationScope.INSTANCE.getNode( "badge" ).put( "providerId", providerId );
		// Dispatches pending events until the queue is empty, so any work the preference change
		// queued on the display runs before the test goes on.
		while (Display.getCurrent().readAndDispatch()) {
		}
	}

	private static void makePort(String name) throws Exception {
		// socat pairs two raw pseudo-terminals and symlinks one of them at /dev/name.
		ports.add( new ProcessBuilder( "socat", "pty,raw,echo=0,link=/dev/" + name, "pty,raw,echo=0" ).start() );
		// Polls for the link for up to 50 × 100 ms = 5 s, then continues even if the link never
		// appeared.
		for ( int i = 0; i < 50 && !Files.exists( Paths.get( "/dev", name ) ); i++ ) {
			Thread.sleep( 100 );
		}
	}
}
