package de.brirotra.badge.genericscanner.preferences;

import com.lambdalogic.util.StringHelper;

import de.brirotra.badge.genericscanner.GenericScannerPlugin;
import de.brirotra.badge.genericscanner.GenericScannerPortProvider;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.PreferenceChangeEvent;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GenericScannerPreferencePage
extends PreferencePage
implements IWorkbenchPreferencePage, IPreferenceChangeListener
{
	private static final String BADGE_PREFERENCES_NODE = "badge";
	private static final String BADGE_PROVIDER_ID = "providerId";

	private Composite portSelectionParent;
	private Group portSelectionGroup;
	private String selectedPortName;
	private IEclipsePreferences badgePreferences;

	public GenericScannerPreferencePage() {
		setPreferenceStore( GenericScannerPlugin.getDefault().getPreferenceStore() );
		setDescription( "Generic Barcode Scanner Settings" );
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite content = new Composite( parent, SWT.NONE );
		GridLayout layout = new GridLayout( 1, false );
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		content.setLayout( layout );
		portSelectionParent = content;

		// Load saved port preference so we can preselect it.
		selectedPortName = getPreferenceStore().getString( PreferenceConstants.P_PORT_NAME );
		rebuildPortSelection();
		return content;
	}

	@Override
	public void init(IWorkbench workbench) {
		// Listen for provider changes because the serial port settings are only relevant for the generic scanner provider.
		badgePreferences = ConfigurationScope.INSTANCE.getNode( BADGE_PREFERENCES_NODE );
		badgePreferences.addPreferenceChangeListener( this );
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Refresh the port list every time the page becomes visible so newly installed/available ports show up.
			refreshPortSelection();
		}
		// The list is refreshed before the page is shown, so stale buttons are never visible.
		super.setVisible( visible );
	}

	@Override
	public void dispose() {
		// The configuration node outlives this page, so the listener is removed to stop callbacks
		// into a disposed page.
		if (badgePreferences != null) {
			badgePreferences.removePreferenceChangeListener( this );
		}
		super.dispose();
	}

	@Override
	public void preferenceChange(PreferenceChangeEvent event) {
		// Preference listeners may be called off the UI thread, so the widget update is posted to
		// the display thread. The disposal checks keep a late event from touching a closed page.
		if (BADGE_PROVIDER_ID.equals( event.getKey() ) && portSelectionParent != null && !portSelectionParent.isDisposed()) {
			// Update the group enabled state as soon as the provider preference changes.
			portSelectionParent.getDisplay().asyncExec( new Runnable() {
				@Override
				public void run() {
					updatePortSelectionEnabled();
				}
			} );
		}
	}

	@Override
	protected void performDefaults() {
		// Reset to plugin default preference and rebuild the radio button list accordingly.
		selectedPortName = getPreferenceStore().getDefaultString( PreferenceConstants.P_PORT_NAME );
		rebuildPortSelection();
		layoutPortSelectionParent();
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		// Persist the selected COM port.
		if (selectedPortName != null) {
			getPreferenceStore().setValue( PreferenceConstants.P_PORT_NAME, selectedPortName );
		}
		return super.performOk();
	}

	/**
	 * Refreshes the list of available serial ports while preserving the current radio selection if possible.
	 */
	private void refreshPortSelection() {
		if (portSelectionParent == null || portSelectionParent.isDisposed()) {
			return;
		}

		// Remember the very latest user choice, then rebuild buttons from fresh port list.
		selectedPortName = getSelectedPortName();
		rebuildPortSelection();
		// Buttons were replaced after the page was first laid out, so a deep relayout is needed to
		// size the new group.
		layoutPortSelectionParent();
	}

	/**
	 * Disposes and rebuilds the radio button group from current port info.
	 */
	private void rebuildPortSelection() {
		if (portSelectionParent == null || portSelectionParent.isDisposed()) {
			return;
		}

		// Drop previous radio buttons. They are recreated for newly discovered ports.
		if (portSelectionGroup != null && !portSelectionGroup.isDisposed()) {
			portSelectionGroup.dispose();
		}

		portSelectionGroup = new Group( portSelectionParent, SWT.NONE );
		portSelectionGroup.setText( "Communication Port" );
		portSelectionGroup.setLayout( new GridLayout( 1, false ) );
		portSelectionGroup.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, false ) );

		String[][] portInformation = GenericScannerPortProvider.getPortInformation();
		boolean selectionApplied = false;
		int buttonsAdded = 0;
		for ( int i = 0; i < portInformation.length; i++ ) {
			// Ignore invalid entries so the UI never renders empty/unusable rows.
			String portName = getPortName( portInformation[i] );
			if (StringHelper.isNotEmpty( portName )) {
				Button button = new Button( portSelectionGroup, SWT.RADIO );
				button.setText( getPortLabel( portInformation[i], portName ) );
				// Keep the real COM port name in the button data, independent from the visible label.
				button.setData( portName );
				button.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
				button.addSelectionListener( new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent event) {
						// Multiple radio buttons fire selection events; only remember the active one.
						Button selectedButton = (Button) event.widget;
						if (selectedButton.getSelection()) {
							selectedPortName = (String) selectedButton.getData();
							updateApplyButton();
						}
					}
				} );
				// Restore previous selection.
				if (!selectionApplied && portName.equals( selectedPortName )) {
					button.setSelection( true );
					selectionApplied = true;
				}
				buttonsAdded++ ;
			}
		}

		// An empty group would show only a frame, so a label explains the absence. The label is
		// enabled and disabled with the rest of the group.
		if (buttonsAdded == 0) {
			Label noPortsLabel = new Label( portSelectionGroup, SWT.NONE );
			noPortsLabel.setText( "No communication ports available" );
			noPortsLabel.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
		}

		updatePortSelectionEnabled();
	}

	private void layoutPortSelectionParent() {
		if (portSelectionParent != null && !portSelectionParent.isDisposed()) {
			portSelectionParent.layout( true, true );
		}
	}

	private String getSelectedPortName() {
		if (portSelectionGroup == null || portSelectionGroup.isDisposed()) {
			return selectedPortName;
		}

		// Selection is stored on the currently active radio button, not in a separate combo/list control.
		Control[] children = portSelectionGroup.getChildren();
		for ( int i = 0; i < children.length; i++ ) {
			if (children[i] instanceof Button) {
				Button button = (Button) children[i];
				if (button.getSelection()) {
					return (String) button.getData();
				}
			}
		}
		return selectedPortName;
	}

	/**
	 * Falls back to index 0 when index 1 is missing or empty, so {"COM3", ""} yields "COM3".
	 * Returns null for null, empty or all-empty entries, which the caller skips.
	 */
	private String getPortName(String[] portInfo) {
		if (portInfo == null) {
			return null;
		}

		// Entry layout: [0] display label, [1] port name.
		if (portInfo.length > 1 && StringHelper.isNotEmpty( portInfo[1] )) {
			return portInfo[1];
		}
		if (portInfo.length > 0 && StringHelper.isNotEmpty( portInfo[0] )) {
			return portInfo[0];
		}
		return null;
	}

	private String getPortLabel(String[] portInfo, String portName) {
		if (portInfo != null && portInfo.length > 0 && StringHelper.isNotEmpty( portInfo[0] )) {
			return portInfo[0];
		}
		return portName;
	}

	private void updatePortSelectionEnabled() {
		if (portSelectionGroup != null && !portSelectionGroup.isDisposed()) {
			setEnabled( portSelectionGroup, isGenericScannerProviderSelected() );
		}
	}

	private void setEnabled(Control control, boolean enabled) {
		// Recursively enable/disable to keep the whole subtree visually and behaviorally in sync.
		control.setEnabled( enabled );
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for ( int i = 0; i < children.length; i++ ) {
				setEnabled( children[i], enabled );
			}
		}
	}

	private boolean isGenericScannerProviderSelected() {
		// Fetches the node itself in case this runs before init. A missing provider key reads as
		// "", which disables the group.
		if (badgePreferences == null) {
			badgePreferences = ConfigurationScope.INSTANCE.getNode( BADGE_PREFERENCES_NODE );
		}
		return "de.brirotra.badge.genericscanner.provider".equals( badgePreferences.get( BADGE_PROVIDER_ID, "" ) );
	}
}
