/*
 * Edits the advanced options of a backup: file and folder filters, a hidden-file exclusion flag
 * and a backup strategy. The constructor lays out the widgets, init fills the combo boxes and
 * loads values from a BackupSetting, and updateDomain writes the widget values back onto a
 * BackupSetting. The quick filter combo only serves to overwrite the file filter text with a
 * preset.
 */
package tellenex.gui.panels;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.FormSpecs;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import tellenex.domain.BackupSetting;
import tellenex.domain.BackupStrategi;

public class PanelBackupAdvanced extends JPanel {
	public PanelBackupAdvanced() {
		txtFileFilter.setColumns(10);
		txtFolderFilter.setColumns(10);
		// The columns are gap, label, gap and a growing field, and the rows alternate gap and
		// content. Each widget therefore sits at an even row from 2 to 10, in column 2 for labels
		// or column 4 for inputs.
		setLayout(new FormLayout(new ColumnSpec[] {
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),},
			new RowSpec[] {
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,}));
		add(lblNewLabel, "2, 2, right, default");
		add(txtFileFilter, "4, 2, fill, default");
		add(lblNewLabel_1, "2, 4, right, default");
		add(txtFolderFilter, "4, 4, fill, default");

		add(lblNewLabel_2, "2, 6, right, default");
		cbbFilters.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				// Index 0 is the placeholder item and leaves the text alone; picking a preset
				// replaces, rather than extends, whatever filter was typed.
				if (cbbFilters.getSelectedIndex()==1) {
					txtFileFilter.setText("+.jpeg;+.jpg;+.jpe");
				}
				if (cbbFilters.getSelectedIndex()==2) {
					txtFileFilter.setText("+.jpeg;+.jpg;+.jpe;+.gif;+.png;+.bmp;+.psd;+.tga;+.tif;+.ico");
				}
			}

		});
		add(cbbFilters, "4, 6, fill, default");

		add(lblBackupStrategi, "2, 8, right, default");

		add(cbbStrategi, "4, 8, fill, default");

		add(chkExcludeHiddenFiles, "4, 10");

	}
	private final JTextField txtFileFilter = new JTextField();
	private final JLabel lblNewLabel = new JLabel("File filter");
	private final JTextField txtFolderFilter = new JTextField();
	private final JLabel lblNewLabel_1 = new JLabel("Folder filter");
	private final JCheckBox chkExcludeHiddenFiles = new JCheckBox("Exclude hidden files");
	private final JLabel lblNewLabel_2 = new JLabel("Quick filters");
	private final JComboBox cbbFilters = new JComboBox();
	private final JComboBox cbbStrategi = new JComboBox();
	private final JLabel lblBackupStrategi = new JLabel("Backup strategi");

	public void init(BackupSetting backupSetting) {
		// Items are added here rather than in the constructor, so init must run once per panel or
		// both lists fill with duplicates.
		cbbFilters.addItem("[choose filter]");
		cbbFilters.addItem("Only JPEG pictures");
		cbbFilters.addItem("Most common pictures");

		cbbStrategi.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
					// The superclass call sets colors and selection state, and the text is then
					// replaced by the strategy's name field instead of its toString.
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof BackupStrategi) {
						BackupStrategi strategi = (BackupStrategi)value;
						this.setText(strategi.name);
					}
					return this;
				}
		});
		
		for (BackupStrategi strategi : BackupStrategi.values()) {
			cbbStrategi.addItem(strategi);
		}


		// Without an existing setting, the filters and checkbox stay empty and hash5pct is
		// preselected.
		if (backupSetting==null) {
			cbbStrategi.setSelectedItem(BackupStrategi.hash5pct);
		} else {
			this.txtFileFilter.setText(backupSetting.filterFile);
			this.txtFolderFilter.setText(backupSetting.filterFolder);
			this.chkExcludeHiddenFiles.setSelected(backupSetting.excludeHiddenFiles);
			cbbStrategi.setSelectedItem(backupSetting.strategi);
		}

	}
	public boolean validateInput() {
		return true;
	}
	public void updateDomain(boolean isInsert, BackupSetting backupSetting) {
		backupSetting.filterFile = this.txtFileFilter.getText();
		backupSetting.filterFolder = this.txtFolderFilter.getText();
		backupSetting.excludeHiddenFiles = this.chkExcludeHiddenFiles.isSelected();
		// The cast relies on cbbStrategi holding only BackupStrategi values, which init ensures.
		backupSetting.strategi = (BackupStrategi) cbbStrategi.getSelectedItem();
	}
}
