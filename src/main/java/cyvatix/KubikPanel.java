/*
 * Swing panel for one kubik's settings, arranged in three tabs: an overview of stored values, a
 * configuration form, and motor and LED tests. updateFields copies a Kubik into the widgets.
 * saveConfig reads the widgets back into that same Kubik and sends a WRITE_REQ frame through
 * mf.sc, so the overview labels show the last load or save. Brand and model lists come from
 * mf.watchList, and brand id -1 takes names from customForm instead of the model list. When the
 * user agrees, saving a master or synchronous master starts a chain that saves one more kubik on
 * each call to masterModeConfigWriteDone or masterSyncModeConfigWriteDone.
 */
package cyvatix;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;

/**
 * Main panel that allows the user to interact with the application more easily
 */
public class KubikPanel extends javax.swing.JPanel {

    /**
     * Filled from mf.watchList in the constructor. updateLanguage and replaceDefaultWatch rename
     * element 0 in place, so this list must hold at least one brand once the panel is built.
     */
    public DefaultComboBoxModel brandComboModel;
    /**
     * Emptied and refilled from the selected brand's model list each time the brand box fires an
     * action. updateLanguage and replaceDefaultWatch rename element 0 in place, just as for the
     * brands.
     */
    public DefaultComboBoxModel modelComboModel;

    /**
     * Holds the five KubikMode entries made in the constructor. saveConfig writes their ids into
     * byte 5 of WRITE_REQ, and updateFields matches them against kubik.getMode().
     */
    private DefaultComboBoxModel modeComboModel;
    /**
     * Built fresh by each call to scanFirmwareAvailableVersion, from the matching file names in
     * ./firmware.
     */
    private DefaultComboBoxModel firmwareAModel;
    private DefaultComboBoxModel firmwareBModel;

    /**
     * Mode ids sent to the device: independent 0x0, slave 0x02, synchronous slave 0x03, master
     * 0x04 and synchronous master 0x05. The chain handlers select slaveMode or
     * synchronousSlaveMode by reference, so these must be the very objects held in modeComboModel.
     */
    private KubikMode independentMode;
    private KubikMode slaveMode;
    private KubikMode synchronousSlaveMode;
    private KubikMode masterMode;
    private KubikMode synchronousMasterMode;

    /**
     * Only read by upgradeDone, which returns at once while this is null.
     */
    Progresser progresser;
    /**
     * Progress dialog for the master chains. loadButtonActionPerformed creates it with one step
     * per kubik, and each chain call steps it once.
     */
    BasicProgresser basicProgresser;
    /**
     * Tree index the next chain call will select. It is reset to 0 when a chain starts and
     * post-incremented by each call.
     */
    int currentKubikIndex;

    /**
     * Kubik that was current when a master chain started. It is compared by reference, so the
     * chain never changes this kubik's mode.
     */
    Kubik masterKubik;

    CustomForm customForm;

    AnswerCommand answer;
    int addressKubik;

    byte[] arg;
    byte[] writtenTempConfig;

    int saveRetryCnt = 0;
    int numberOfAutoSaveToDo = 0;

    public MainFrame mf;
    private LinkedList<Brand> brandList;
    /**
     * Turns per day and rotation code of the master, read right after the master is saved so the
     * synchronous chain can copy them onto each other kubik.
     */
    int masterTurnPerDay = 0;
    int masterRotationMode = 0;
    public KubikPanel(MainFrame mainFrame) {

        // Raising the auto-action flag first means mode selections made while the widgets are
        // filled are not treated as user choices. The flag stays raised until updateFields first
        // finishes, so until then the save button never asks about master chains.
        GlobalFlags.setAutoAction(true);
        System.err.println("custom_watch.xml");
        // initComponents must run before any later line, since every widget used below is created
        // there.
        initComponents();

        testWarningLabel.setVisible(false);

        // customForm must exist before updateLanguage or the custom brand branch of the brand
        // handler runs, because both call into it.
        customForm = new CustomForm(this);

        modeComboModel = new DefaultComboBoxModel();
        modeBox.setModel(modeComboModel);

        independentMode = new KubikMode("mode_i", 0x0);
        modeComboModel.addElement(independentMode);
        slaveMode = new KubikMode("mode_s", 0x02);
        modeComboModel.addElement(slaveMode);
        synchronousSlaveMode = new KubikMode("mode_ss", 0x03);
        modeComboModel.addElement(synchronousSlaveMode);
        masterMode = new KubikMode("mode_m", 0x04);
        modeComboModel.addElement(masterMode);
        synchronousMasterMode = new KubikMode("mode_sm", 0x05);
        modeComboModel.addElement(synchronousMasterMode);

        // The edit button is shown only while the custom brand (id -1) is selected.
        // brandBoxActionPerformed and updateFields toggle it.
        customEditBtn.setVisible(false);
        
        this.initPanel();

         // mf is assigned before brands are added. Adding the first brand to the empty model makes
         // it the selected item, which runs brandBoxActionPerformed, and that handler reaches mf
         // in its custom branch.
         mf = mainFrame;
        brandList = mainFrame.watchList.getBrandList();
        this.modelComboModel = new DefaultComboBoxModel();
        modelBox.setModel(modelComboModel);

        brandComboModel = new DefaultComboBoxModel();
        brandBox.setModel(brandComboModel);

        // Adding brands in list order makes element 0 of the combo the first brand of the watch
        // list, which is the entry updateLanguage renames.
        Iterator<Brand> it = brandList.iterator();
        while (it.hasNext()) {
            Brand brand = it.next();
            brandComboModel.addElement(brand);
        }

        this.scanFirmwareAvailableVersion();
    }
    
    /**
     * Acts only when the version string equals "4.1" exactly, since compareTo returns 0 only for
     * equal strings; "4.10" or " 4.1" change nothing. It replaces the default watch in
     * mf.watchList and renames element 0 of both combos to match, without re-reading the watch
     * list into the combos.
     */
    public void replaceDefaultWatch(String firmwareVersion){
        if(firmwareVersion.compareTo("4.1")==0){
            mf.watchList.setDefaultWatch("Cartier", "Tortue QP - cal.9422");
            ((Brand)brandComboModel.getElementAt(0)).setName("Cartier");
            // The brand is reselected after renaming so the closed combo box draws the new name.
            brandComboModel.setSelectedItem(brandComboModel.getElementAt(0));
            ((Model)modelComboModel.getElementAt(0)).setName("Tortue QP - cal.9422");
        }
    }
    

    public void onCloseAction() {
        // Passes the close action on to the custom watch form, which this panel owns.
        customForm.onCloseAction();
    }

    /**
     * Both models are replaced before the folder is read, so an earlier scan's results are dropped
     * even if this one fails. The folder path is relative to the working directory. If the folder
     * is missing, listFiles returns null, reading its length throws, and the empty catch leaves
     * both new models empty.
     */
    private void scanFirmwareAvailableVersion() {
        try {
            firmwareAModel = new DefaultComboBoxModel();
            firmwareBModel = new DefaultComboBoxModel();

            File folder = new File("./firmware/");
            File[] listOfFiles = folder.listFiles();

            // file name patterns: typea_??.hex and typeb_??.hex
            Pattern typeAPattern = Pattern.compile("typea_[0-9]+.hex");
            // find() searches for the pattern anywhere in the name, so a longer name that
            // contains, for example, typea_12.hex also matches. One file name can enter both
            // models only if it contains both patterns.
            Pattern typeBPattern = Pattern.compile("typeb_[0-9]+.hex");
            Matcher typeAMatcher;
            Matcher typeBMatcher;

            String fileName;
            for (int i = 0; i < listOfFiles.length; i++) {

                fileName = listOfFiles[i].getName();

                //test for typeA
                typeAMatcher = typeAPattern.matcher(fileName);

                if (typeAMatcher.find()) {
                    System.out.println(listOfFiles[i].getName());
                    // The Firmware entry is built from the bare file name, not the full path.
                    firmwareAModel.addElement(new Firmware(fileName));
                }

                //test for typeB
                typeBMatcher = typeBPattern.matcher(fileName);
                if (typeBMatcher.find()) {
                    System.out.println(listOfFiles[i].getName());
                    firmwareBModel.addElement(new Firmware(fileName));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Update all labels, titles, etc... depending of the selected language
     *
     * @param locale contains the new language
     */
    public void updateLanguage(Locale locale) {
        // getString throws MissingResourceException for any key the bundle lacks, which stops the
        // update part-way. Every key below, including each mode name, must exist for every
        // supported locale.
        setLocale(locale);
        ResourceBundle res = ResourceBundle.getBundle(
                "cyvatix/KubikPanel", getLocale());
        //Set tabs name
        kubikTab.setTitleAt(0, res.getString("overviewTitle"));
        kubikTab.setTitleAt(1, res.getString("configTitle"));
        kubikTab.setTitleAt(2, res.getString("testsTitleText"));

        //Set content for overview tab
        generalTitle.setText(res.getString("overviewTitle"));
        brandGenText.setText(res.getString("brandText"));
        modelGenText.setText(res.getString("modelText"));
        turnGenText.setText(res.getString("rotationDayText"));
        rotationGenText.setText(res.getString("rotationWayText"));
        versionGenText.setText(res.getString("firmwareVersionText"));
        modeGenText.setText(res.getString("modeText"));

        batValueLabel.setText(res.getString("batStatusText"));

        //Set content for config tab
        configTitle.setText(res.getString("configTitle"));
        brandConfigText.setText(res.getString("brandText"));
        modelConfigText.setText(res.getString("modelText"));
        turnConfigText.setText(res.getString("rotationDayText"));
        CWButtonConfig.setText(res.getString("clockwiseText"));
        CCWButtonConfig.setText(res.getString("counterClockwiseText"));
        bothButton.setText(res.getString("bothText"));
        loadButton.setText(res.getString("saveConfigText"));

        // Each mode's name ("mode_i", "mode_s" and so on) is also its bundle key, so the text
        // shown in the mode box is looked up by that name.
        for (int i = 0; i < this.modeComboModel.getSize(); i++) {
            KubikMode kubikMode = (KubikMode) this.modeComboModel.getElementAt(i);
            kubikMode.setDescription(res.getString(kubikMode.getName()));
        }

        //Set content for tests tab
        testsTitle.setText(res.getString("testsTitleText"));
        motorText.setText(res.getString("motorText"));
        CWButtonTest.setText(res.getString("clockwiseText"));
        CCWButtonTest.setText(res.getString("counterClockwiseText"));
        startButtonTest.setText(res.getString("startText"));
        stopButtonTest.setText(res.getString("stopText"));
        redButton.setText(res.getString("redText"));
        greenButton.setText(res.getString("greenText"));
        turnOnButton.setText(res.getString("turnOnText"));
        turnOffButton.setText(res.getString("turnOffText"));

        testWarningLabel.setText(res.getString("testEndInfo"));

        restoreDefaultSettingsButton.setText(res.getString("restoreDefaultSettingsText"));

        Brand brand;
        Model model;

        // Element 0 of each combo takes the undefBrandText and undefModelText labels in place.
        // Both lists must already hold entries, and the brand is reselected after renaming so the
        // box redraws the new text.
        brand = (Brand) brandComboModel.getElementAt(0);
        brand.setName(res.getString("undefBrandText"));
        brandComboModel.setSelectedItem(brandComboModel.getElementAt(0));
        model = (Model) modelComboModel.getElementAt(0);
        model.setName(res.getString("undefModelText"));
        // The custom watch form is switched to the same locale, so its texts follow the panel.
        customForm.updateLanguage(locale);
    }

// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        updateTitle = new javax.swing.JLabel();
        firmwareText = new javax.swing.JLabel();
        updateButton = new javax.swing.JButton();
        jPanel15 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        kubikTab = new javax.swing.JTabbedPane();
        GeneralPanel = new javax.swing.JPanel();
        generalTitle = new javax.swing.JLabel();
        brandGenText = new javax.swing.JLabel();
        modelGenText = new javax.swing.JLabel();
        turnGenText = new javax.swing.JLabel();
        rotationGenText = new javax.swing.JLabel();
        modeGenText = new javax.swing.JLabel();
        versionGenText = new javax.swing.JLabel();
        brandGen = new javax.swing.JLabel();
        modelGen = new javax.swing.JLabel();
        turnGen = new javax.swing.JLabel();
        rotationGen = new javax.swing.JLabel();
        modeGen = new javax.swing.JLabel();
        versionGen = new javax.swing.JLabel();
        jPanel18 = new javax.swing.JPanel();
        battery5 = new javax.swing.JLabel();
        battery4 = new javax.swing.JLabel();
        battery2 = new javax.swing.JLabel();
        battery3 = new javax.swing.JLabel();
        battery1 = new javax.swing.JLabel();
        batValue = new javax.swing.JLabel();
        batValueLabel = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        ConfigPanel = new javax.swing.JPanel();
        configTitle = new javax.swing.JLabel();
        brandConfigText = new javax.swing.JLabel();
        modelConfigText = new javax.swing.JLabel();
        turnConfigText = new javax.swing.JLabel();
        rotationConfigText = new javax.swing.JLabel();
        modeConfigText = new javax.swing.JLabel();
        brandBox = new javax.swing.JComboBox<>();
        modelBox = new javax.swing.JComboBox<>();
        CWButtonConfig = new javax.swing.JRadioButton();
        CCWButtonConfig = new javax.swing.JRadioButton();
        bothButton = new javax.swing.JRadioButton();
        modeBox = new javax.swing.JComboBox<>();
        turnSpinner = new javax.swing.JSpinner();
        loadButton = new javax.swing.JButton();
        restoreDefaultSettingsButton = new javax.swing.JButton();
        customEditBtn = new javax.swing.JButton();
        customNameLabel = new javax.swing.JLabel();
        TestPanel = new javax.swing.JPanel();
        testsTitle = new javax.swing.JLabel();
        motorText = new javax.swing.JLabel();
        CWButtonTest = new javax.swing.JRadioButton();
        CCWButtonTest = new javax.swing.JRadioButton();
        startButtonTest = new javax.swing.JButton();
        stopButtonTest = new javax.swing.JButton();
        LEDText = new javax.swing.JLabel();
        redButton = new javax.swing.JRadioButton();
        greenButton = new javax.swing.JRadioButton();
        turnOnButton = new javax.swing.JButton();
        turnOffButton = new javax.swing.JButton();
        jPanel16 = new javax.swing.JPanel();
        testWarningLabel = new javax.swing.JLabel();

        // The firmware update title, text and button below start disabled.
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        updateTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        updateTitle.setText("Firmware update");
        updateTitle.setEnabled(false);
        jPanel1.add(updateTitle, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, -1, -1));

        firmwareText.setText("A new firmware is available !");
        firmwareText.setEnabled(false);
        jPanel1.add(firmwareText, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 70, -1, -1));

        updateButton.setText("Update");
        updateButton.setEnabled(false);
        updateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateButtonActionPerformed(evt);
            }
        });
        jPanel1.add(updateButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 130, 110, -1));

        jPanel15.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cyvatix/images/Image.png"))); // NOI18N
        jPanel15.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, -1, 250));

        jPanel1.add(jPanel15, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 290, 390, -1));

        setPreferredSize(new java.awt.Dimension(367, 277));

        kubikTab.setMinimumSize(new java.awt.Dimension(0, 0));

        GeneralPanel.setMinimumSize(new java.awt.Dimension(0, 0));
        GeneralPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        generalTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        generalTitle.setText("General informations");
        GeneralPanel.add(generalTitle, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, -1, -1));

        brandGenText.setText("Brand :");
        GeneralPanel.add(brandGenText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 60, -1, 20));

        modelGenText.setText("Model :");
        GeneralPanel.add(modelGenText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 90, -1, 20));

        turnGenText.setText("Rotations / day :");
        GeneralPanel.add(turnGenText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 120, -1, 20));

        rotationGenText.setText("Rotation way :");
        GeneralPanel.add(rotationGenText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 150, -1, 20));

        modeGenText.setText("Mode : ");
        GeneralPanel.add(modeGenText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 240, -1, 20));

        versionGenText.setText("Firmware version :");
        GeneralPanel.add(versionGenText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 180, -1, 20));

        // updateFields and saveConfig overwrite the General tab's value labels. The texts set here
        // show only until the first kubik is loaded.
        brandGen.setText("Hublot");
        GeneralPanel.add(brandGen, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 60, -1, 20));

        modelGen.setText("Bigger Bang Diamonds");
        GeneralPanel.add(modelGen, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 90, -1, 20));

        turnGen.setText("1900");
        GeneralPanel.add(turnGen, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 120, -1, 20));

        rotationGen.setText("Clockwise");
        GeneralPanel.add(rotationGen, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 150, -1, 20));

        modeGen.setText("Slave synchronous");
        GeneralPanel.add(modeGen, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 240, -1, 20));

        versionGen.setText("1.0");
        GeneralPanel.add(versionGen, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 180, -1, 20));

        jPanel18.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        GeneralPanel.add(jPanel18, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 290, 390, -1));

        // All five battery icons share the position (450, 20) and cover each other. initPanel and
        // updateFields keep at most one of them visible.
        battery5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cyvatix/images/Batterie/battery5.png"))); // NOI18N
        GeneralPanel.add(battery5, new org.netbeans.lib.awtextra.AbsoluteConstraints(450, 20, -1, -1));

        battery4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cyvatix/images/Batterie/battery4.png"))); // NOI18N
        GeneralPanel.add(battery4, new org.netbeans.lib.awtextra.AbsoluteConstraints(450, 20, -1, -1));

        battery2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cyvatix/images/Batterie/battery2.png"))); // NOI18N
        GeneralPanel.add(battery2, new org.netbeans.lib.awtextra.AbsoluteConstraints(450, 20, -1, -1));

        battery3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cyvatix/images/Batterie/battery3.png"))); // NOI18N
        GeneralPanel.add(battery3, new org.netbeans.lib.awtextra.AbsoluteConstraints(450, 20, -1, -1));

        battery1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cyvatix/images/Batterie/battery1.png"))); // NOI18N
        GeneralPanel.add(battery1, new org.netbeans.lib.awtextra.AbsoluteConstraints(450, 20, -1, -1));

        // batValue is filled by updateFields with a percentage, or with the zeroVoltText string
        // for very low readings.
        batValue.setText("jLabel2");
        GeneralPanel.add(batValue, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 210, -1, 20));

        batValueLabel.setText("Battery status :");
        GeneralPanel.add(batValueLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 210, -1, 20));

        jLabel8.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cyvatix/images/Image.png"))); // NOI18N
        GeneralPanel.add(jLabel8, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 275, -1, 390));

        // The order of the addTab calls fixes the tab indices used by updateLanguage, and index 0
        // selected by updateFields.
        kubikTab.addTab("General", GeneralPanel);

        ConfigPanel.setMinimumSize(new java.awt.Dimension(500, 540));
        ConfigPanel.setPreferredSize(new java.awt.Dimension(390, 650));
        ConfigPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        configTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        configTitle.setText("Configuration");
        ConfigPanel.add(configTitle, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, -1, -1));

        brandConfigText.setText("Brand :");
        ConfigPanel.add(brandConfigText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 60, -1, 20));

        modelConfigText.setText("Model :");
        ConfigPanel.add(modelConfigText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 90, -1, 20));

        turnConfigText.setText("Turn number / day :");
        ConfigPanel.add(turnConfigText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 120, -1, 20));

        rotationConfigText.setText("Rotation :");
        ConfigPanel.add(rotationConfigText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 150, -1, 20));

        modeConfigText.setText("Mode :");
        ConfigPanel.add(modeConfigText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 210, -1, 20));

        // Changing the brand selection, whether by the user or by code, runs
        // brandBoxActionPerformed, which rebuilds the model list. The property change listener
        // added next has an empty handler.
        brandBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                brandBoxActionPerformed(evt);
            }
        });
        brandBox.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                brandBoxPropertyChange(evt);
            }
        });
        ConfigPanel.add(brandBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 60, 160, -1));

        modelBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                modelBoxActionPerformed(evt);
            }
        });
        ConfigPanel.add(modelBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 90, 160, -1));

        // The three rotation buttons are not put in a ButtonGroup here, so each handler clears the
        // other two itself.
        CWButtonConfig.setText("Clockwise");
        CWButtonConfig.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CWButtonConfigActionPerformed(evt);
            }
        });
        ConfigPanel.add(CWButtonConfig, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 150, -1, -1));

        CCWButtonConfig.setText("Counter Clockwise");
        CCWButtonConfig.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CCWButtonConfigActionPerformed(evt);
            }
        });
        ConfigPanel.add(CCWButtonConfig, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 170, -1, 20));

        bothButton.setText("Both");
        bothButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bothButtonActionPerformed(evt);
            }
        });
        ConfigPanel.add(bothButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 190, -1, 20));

        modeBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                modeBoxActionPerformed(evt);
            }
        });
        ConfigPanel.add(modeBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 220, 160, -1));

        // The spinner starts at 20, ranges from 0 to 3800 and steps by 20. An upper bound of 3800
        // fits in 12 bits, so the high byte saveConfig writes never reaches the rotation bits 6
        // and 7.
        turnSpinner.setModel(new javax.swing.SpinnerNumberModel(20, 0, 3800, 20));
        ConfigPanel.add(turnSpinner, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 120, 160, -1));

        // Despite its name, loadButton saves the configuration; its handler may start a master
        // chain.
        loadButton.setText("Save configuration");
        loadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loadButtonActionPerformed(evt);
            }
        });
        ConfigPanel.add(loadButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 260, 200, -1));

        restoreDefaultSettingsButton.setText("Restore default settings");
        restoreDefaultSettingsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                restoreDefaultSettingsButtonActionPerformed(evt);
            }
        });
        ConfigPanel.add(restoreDefaultSettingsButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(160, 300, 200, -1));

        customEditBtn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cyvatix/images/edit.png"))); // NOI18N
        customEditBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                customEditBtnActionPerformed(evt);
            }
        });
        ConfigPanel.add(customEditBtn, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 90, 30, -1));
        customEditBtn.getAccessibleContext().setAccessibleName("customEditBtn");

        // customNameLabel takes the place of the model box while a custom watch is selected.
        customNameLabel.setText(" - ");
        ConfigPanel.add(customNameLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 90, 130, 20));
        customNameLabel.getAccessibleContext().setAccessibleName("customNameLabel");

        kubikTab.addTab("Config", ConfigPanel);

        ConfigPanel.getAccessibleContext().setAccessibleName("UpdatePanel");

        TestPanel.setMinimumSize(new java.awt.Dimension(0, 0));
        TestPanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        testsTitle.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
        testsTitle.setText("Tests");
        TestPanel.add(testsTitle, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, -1, -1));

        motorText.setText("Motor :");
        TestPanel.add(motorText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 60, -1, 20));

        CWButtonTest.setText("Clockwise");
        CWButtonTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CWButtonTestActionPerformed(evt);
            }
        });
        TestPanel.add(CWButtonTest, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 60, -1, -1));

        CCWButtonTest.setText("Counter Clockwise");
        CCWButtonTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                CCWButtonTestActionPerformed(evt);
            }
        });
        TestPanel.add(CCWButtonTest, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 90, -1, -1));

        startButtonTest.setText("Start");
        startButtonTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startButtonTestActionPerformed(evt);
            }
        });
        TestPanel.add(startButtonTest, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 60, 130, -1));

        stopButtonTest.setText("Stop");
        stopButtonTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                stopButtonTestActionPerformed(evt);
            }
        });
        TestPanel.add(stopButtonTest, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 90, 130, -1));

        LEDText.setText("LEDs :");
        TestPanel.add(LEDText, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 150, -1, 20));
        LEDText.getAccessibleContext().setAccessibleName("LEDs");

        redButton.setText("Red");
        redButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                redButtonActionPerformed(evt);
            }
        });
        TestPanel.add(redButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 150, -1, -1));

        greenButton.setText("Green");
        greenButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                greenButtonActionPerformed(evt);
            }
        });
        TestPanel.add(greenButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(140, 180, -1, -1));

        turnOnButton.setText("Turn on");
        turnOnButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                turnOnButtonActionPerformed(evt);
            }
        });
        TestPanel.add(turnOnButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 150, 130, -1));

        turnOffButton.setText("Turn off");
        turnOffButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                turnOffButtonActionPerformed(evt);
            }
        });
        TestPanel.add(turnOffButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 180, 130, -1));

        jPanel16.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        TestPanel.add(jPanel16, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 290, 390, -1));

        testWarningLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        testWarningLabel.setText("jLabel2");
        // The test warning label starts hidden (the constructor hides it), and each test command
        // shows it.
        TestPanel.add(testWarningLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 240, 400, 70));

        kubikTab.addTab("Tests", TestPanel);

        // GroupLayout stretches the tab pane to fill the panel, with container gaps on every side.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(kubikTab, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 483, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(kubikTab, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
                .addContainerGap())
        );

        kubikTab.getAccessibleContext().setAccessibleName("General");
    }// </editor-fold>//GEN-END:initComponents

    private void updateButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_updateButtonActionPerformed
    }//GEN-LAST:event_updateButtonActionPerformed

    private void turnOffButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_turnOffButtonActionPerformed
        // msg is the array stored in MessageList.TEST_LED_REQ itself, not a copy, so the bytes
        // written here stay in that array after sending. Byte 2 is the current kubik's address,
        // cut to one byte, and byte 3 is the LED command: 0 means off.
        byte[] msg = MessageList.TEST_LED_REQ;
        msg[3] = 0x00;
        msg[2] = (byte) mf.getCurrentKubik().getAddress();
        mf.sc.sendMessage(msg);
        // Shows the test warning text. Nothing in this class passes false, so the label stays
        // visible once any test has run.
        this.testTextDisplay(true);
    }//GEN-LAST:event_turnOffButtonActionPerformed

    private void turnOnButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_turnOnButtonActionPerformed
        
        // Byte 3 is 1 for red and 2 for green. The LED handlers keep exactly one of the two
        // selected, starting with red from initPanel.
        byte[] msg = MessageList.TEST_LED_REQ;
        msg[2] = (byte) mf.getCurrentKubik().getAddress();

        if (this.redButton.isSelected()) {
            msg[3] = 0x01;
        } else if (this.greenButton.isSelected()) {
            msg[3] = 0x02;
        }

        mf.sc.sendMessage(msg);

        this.testTextDisplay(true);
    }//GEN-LAST:event_turnOnButtonActionPerformed

    private void greenButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_greenButtonActionPerformed
        // No ButtonGroup links the LED buttons, so each handler sets both states itself.
        this.redButton.setSelected(false);
        this.greenButton.setSelected(true);
    }//GEN-LAST:event_greenButtonActionPerformed

    private void redButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_redButtonActionPerformed
        this.redButton.setSelected(true);
        this.greenButton.setSelected(false);
    }//GEN-LAST:event_redButtonActionPerformed

    private void stopButtonTestActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_stopButtonTestActionPerformed
        
        // Uses the same shared TEST_MOTOR_REQ array as the start handler; a command byte of 0
        // stops the motor.
        byte[] msg = MessageList.TEST_MOTOR_REQ;
        msg[2] = (byte) mf.getCurrentKubik().getAddress();

        msg[3] = 0x00;

        mf.sc.sendMessage(msg);

        this.testTextDisplay(true);
    }//GEN-LAST:event_stopButtonTestActionPerformed

    private void startButtonTestActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_startButtonTestActionPerformed
        
        // The motor command in byte 3 is 1 for clockwise and 2 for counter-clockwise. The
        // direction handlers keep one of the two selected.
        byte[] msg = MessageList.TEST_MOTOR_REQ;
        msg[2] = (byte) mf.getCurrentKubik().getAddress();

        if (this.CWButtonTest.isSelected()) {
            msg[3] = 0x01;
        } else if (this.CCWButtonTest.isSelected()) {
            msg[3] = 0x02;
        }

        mf.sc.sendMessage(msg);

        this.testTextDisplay(true);
    }//GEN-LAST:event_startButtonTestActionPerformed

    private void CCWButtonTestActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_CCWButtonTestActionPerformed
        // Keeps the two direction buttons mutually exclusive, because no ButtonGroup joins them.
        this.CWButtonTest.setSelected(false);
        this.CCWButtonTest.setSelected(true);
    }//GEN-LAST:event_CCWButtonTestActionPerformed

    private void CWButtonTestActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_CWButtonTestActionPerformed
        this.CWButtonTest.setSelected(true);
        this.CCWButtonTest.setSelected(false);
    }//GEN-LAST:event_CWButtonTestActionPerformed

    private void customEditBtnActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_customEditBtnActionPerformed
        // Shows the custom watch form that the constructor built and kept in customForm.
        this.customForm.setVisible(true);
    }//GEN-LAST:event_customEditBtnActionPerformed

    private void restoreDefaultSettingsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_restoreDefaultSettingsButtonActionPerformed
        
        // Only the address byte is set. The panel is not refreshed here, so the fields keep
        // showing the old values until updateFields runs again.
        byte[] msg = MessageList.RESTORE_DEFAULT_REQ;
        msg[2] = (byte) mf.getCurrentKubik().getAddress();

        mf.sc.sendMessage(msg);
    }//GEN-LAST:event_restoreDefaultSettingsButtonActionPerformed

    private void loadButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loadButtonActionPerformed

        ResourceBundle res = ResourceBundle.getBundle("cyvatix/KubikPanel", getLocale());

        // With a single kubik in the tree there are no other kubiks to chain, so it is saved at
        // once whatever mode is chosen.
        if (1 == this.mf.tree.getKubikCount()) {
            this.saveConfig();
            return;
        }
        KubikMode kubikMode = (KubikMode) modeComboModel.getSelectedItem();

        // Prompts appear only while the auto-action flag is clear, which first happens when
        // updateFields has finished. A mode picked in any other state saves only the current
        // kubik.
        if (kubikMode.getName().equals("mode_sm") && !GlobalFlags.isAutoAction()) {

            // ask whether all other kubiks should be set to synchronous slave
            int answ = JOptionPane.showConfirmDialog(mf,
                    res.getString("masterSyncAutoConfigAsk"),
                    "SwissKubiK",
                    JOptionPane.YES_NO_OPTION);
            // Closing the dialog cancels without saving anything.
            if (JOptionPane.CLOSED_OPTION == answ) {
                return;
            }

            // Any answer other than yes saves only the current kubik.
            if (JOptionPane.YES_OPTION != answ) {
                this.saveConfig();
                return;
            }
            // The dialog gets one step per kubik. Each chain call steps it once, and the last call
            // closes it with actionDone.
            basicProgresser = new BasicProgresser(this.getLocale(), "configuringText", this.mf.tree.getKubikCount());
            basicProgresser.setLocationRelativeTo(mf);
            basicProgresser.toFront();
            basicProgresser.setVisible(true);

            // Captured before saving so each chain call can tell the master apart from the kubiks
            // it must change.
            this.masterKubik = this.mf.tree.getCurrentKubik();

            // Subtracting one puts the selected tree row into the index form that setCurrentKubik
            // takes, so the chain can reselect the calling kubik when it ends.
            GlobalFlags.configCallerIndex = this.mf.tree.tree.getSelectionRows()[0] - 1;
            this.currentKubikIndex = 0;
            // masterSyncWriting stays true until the last chain call clears it.
            GlobalFlags.masterSyncWriting = true;
            // The master is saved first, with the panel as the user left it. That save also stores
            // its turns and rotation on the Kubik, which the next two lines read back for the
            // slaves.
            this.saveConfig();

            this.masterTurnPerDay = this.masterKubik.getTurnPerDay();
            this.masterRotationMode = this.masterKubik.getRotationMode();

        } else if (kubikMode.getName().equals("mode_m") && !GlobalFlags.isAutoAction()) {
            // ask whether all other kubiks should be set to slave

            if (1 == this.mf.tree.getKubikCount()) {
                this.saveConfig();
                return;
            }
            int answ = JOptionPane.showConfirmDialog(mf,
                    res.getString("masterAutoConfigAsk"),
                    "SwissKubiK",
                    JOptionPane.YES_NO_OPTION);
            if (JOptionPane.CLOSED_OPTION == answ) {
                return;
            }

            if (JOptionPane.YES_OPTION != answ) {
                this.saveConfig();
                return;
            }
            // Same start-up as the synchronous case, but masterWriting is raised and
            // masterModeConfigWriteDone steps the chain. Turns and rotation are not captured,
            // because only the mode of the other kubiks changes.
            this.basicProgresser = new BasicProgresser(this.getLocale(), "configuringText", this.mf.tree.getKubikCount());
            this.basicProgresser.setLocationRelativeTo(mf);
            this.basicProgresser.toFront();
            this.basicProgresser.setVisible(true);

            this.masterKubik = this.mf.tree.getCurrentKubik();

            GlobalFlags.configCallerIndex = this.mf.tree.tree.getSelectionRows()[0] - 1;
            this.currentKubikIndex = 0;
            GlobalFlags.masterWriting = true;
            this.saveConfig();
        } else {
            // Any other mode, or a master mode picked while the auto-action flag is raised, saves
            // the current kubik alone.
            this.saveConfig();
        }
    }//GEN-LAST:event_loadButtonActionPerformed

    private void modeBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_modeBoxActionPerformed
        // Records whether the user picked a master mode. A master pick made while the auto-action
        // flag is raised falls to the else branch and clears both flags, so loading a master kubik
        // through updateFields never leaves them raised.
        KubikMode kubikMode = (KubikMode) modeComboModel.getSelectedItem();
        if (kubikMode.getName().equals("mode_sm") && !GlobalFlags.isAutoAction()) {
            GlobalFlags.masterSyncModeSelected = true;
        } else if (kubikMode.getName().equals("mode_m") && !GlobalFlags.isAutoAction()) {
            GlobalFlags.masterModeSelected = true;
        } else {
            GlobalFlags.masterSyncModeSelected = false;
            GlobalFlags.masterModeSelected = false;
        }
    }//GEN-LAST:event_modeBoxActionPerformed

    private void bothButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_bothButtonActionPerformed
        // Each rotation handler selects its own button and clears the other two, keeping exactly
        // one selected.
        this.CWButtonConfig.setSelected(false);
        this.CCWButtonConfig.setSelected(false);
        this.bothButton.setSelected(true);
    }//GEN-LAST:event_bothButtonActionPerformed

    private void CCWButtonConfigActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_CCWButtonConfigActionPerformed
        this.CWButtonConfig.setSelected(false);
        this.CCWButtonConfig.setSelected(true);
        this.bothButton.setSelected(false);
    }//GEN-LAST:event_CCWButtonConfigActionPerformed

    private void CWButtonConfigActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_CWButtonConfigActionPerformed
        this.CWButtonConfig.setSelected(true);
        this.CCWButtonConfig.setSelected(false);
        this.bothButton.setSelected(false);
    }//GEN-LAST:event_CWButtonConfigActionPerformed

    private void modelBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_modelBoxActionPerformed
        // The selection becomes null while brandBoxActionPerformed empties the list. In either
        // case the handler does nothing more.
        if (null == modelComboModel.getSelectedItem()) {
            return;
        }
    }//GEN-LAST:event_modelBoxActionPerformed

    private void brandBoxPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_brandBoxPropertyChange
    }//GEN-LAST:event_brandBoxPropertyChange

    private void brandBoxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_brandBoxActionPerformed
        
        ResourceBundle res = ResourceBundle.getBundle("cyvatix/KubikPanel", getLocale());
        // Runs on every brand change, including those made by the constructor, updateFields,
        // updateLanguage and replaceDefaultWatch. It always empties the model list first.
        this.modelComboModel.removeAllElements();

        // brand id -1 stands for a custom watch
        if (-1 == (byte) ((Brand) brandComboModel.getSelectedItem()).getId()) {

            this.modelBox.setVisible(false);
            this.customEditBtn.setVisible(true);
            this.modelConfigText.setText(res.getString("customName"));

            try {
                Kubik kubik = mf.tree.getCurrentKubik();
                String brand = this.customForm.getBrand((byte) kubik.getModel());
                String model = this.customForm.getModel((byte) kubik.getModel());
                this.customNameLabel.setText(brand + " - " + model);
            } catch (Exception ex) {
            }
        } else {
            // Adding the first model to the emptied list makes it the selected item, so a brand
            // change always lands on that brand's first model.
            Iterator<Model> it = ((Brand) brandComboModel.getSelectedItem()).getModelList().iterator();
            while (it.hasNext()) {
                Model model = it.next();
                modelComboModel.addElement(model);
            }
            // The model box, its label text and the edit button go back to their normal state,
            // undoing the custom branch.
            this.modelBox.setVisible(true);
            this.modelConfigText.setText(res.getString("modelText"));
            this.customEditBtn.setVisible(false);
        }
    }//GEN-LAST:event_brandBoxActionPerformed

    /**
     * Rotation codes shared with Kubik.setRotationMode and the WRITE_REQ bits: 0 is clockwise, 1
     * counter-clockwise and 2 both. "Both" is checked first, and if no button is selected the
     * result is 0.
     */
    private int getSelectedRotationMode() {
        if (this.bothButton.isSelected()) {
            return 2;
        } else if (this.CCWButtonConfig.isSelected()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * This reverses getSelectedRotationMode. Any code other than 1 or 2 selects clockwise, the
     * same way updateFields maps kubik.getRotationMode().
     */
    private void setSelectedRotationMode(int newMode) {
        this.CWButtonConfig.setSelected(false);
        this.CCWButtonConfig.setSelected(false);
        this.bothButton.setSelected(false);
        switch (newMode) {
            case 1:
                this.CCWButtonConfig.setSelected(true);
                break;
            case 2:
                this.bothButton.setSelected(true);
                break;
            default:
                this.CWButtonConfig.setSelected(true);
                break;
        }
    }

    public void testTextDisplay(boolean isVisible) {
        // Each test command calls this with true. The label then shows the testEndInfo text set by
        // updateLanguage.
        testWarningLabel.setVisible(isVisible);
    }

    /**
     * Advances the master synchronous chain by one kubik: it selects the kubik at
     * currentKubikIndex, then post-increments the index. Every kubik other than the master
     * (compared by reference) is switched to synchronous slave, with the master's turns and
     * rotation copied in before it is saved. The master itself is saved with the panel as it
     * stands. Once the index reaches the kubik count, the progress dialog closes, the caller's
     * kubik is reselected and masterSyncWriting is cleared.
     */
    public void masterSyncModeConfigWriteDone() {
        System.out.println("masterSyncModeConfigWriteDone");
        // Post-increment: the first call selects index 0, and the call that selects the last index
        // leaves the counter equal to the kubik count, which ends the chain below.
        this.mf.tree.setCurrentKubik(currentKubikIndex++);
        Kubik kubik = this.mf.tree.getCurrentKubik();
        if (kubik != this.masterKubik) {
            this.modeComboModel.setSelectedItem(this.synchronousSlaveMode);
            this.turnSpinner.setValue(this.masterTurnPerDay);
            this.setSelectedRotationMode(this.masterRotationMode);
        }

        // The step is counted before the save is sent. The last call therefore fills the dialog
        // right before actionDone closes it.
        this.basicProgresser.stepDone();
        this.saveConfig();

        // Example: three kubiks, master at index 1. The calls select kubik 0 (made a synchronous
        // slave and saved), then kubik 1 (the master, saved again as shown), then kubik 2 (made a
        // slave and saved). After the third call the index is 3, so the dialog closes and the
        // calling kubik is selected again.
        if (this.currentKubikIndex >= this.mf.tree.getKubikCount()) {
            this.basicProgresser.actionDone(true);
            this.mf.tree.setCurrentKubik(GlobalFlags.configCallerIndex);
            GlobalFlags.masterSyncWriting = false;
        }

    }

    public void masterModeConfigWriteDone() {
        System.out.println("masterModeConfigWriteDone");
        // Steps exactly like masterSyncModeConfigWriteDone. Each kubik other than the master is
        // switched to plain slave, and its turns and rotation are saved as the panel shows them
        // once that kubik is selected.
        this.mf.tree.setCurrentKubik(currentKubikIndex++);
        Kubik kubik = this.mf.tree.getCurrentKubik();
        if (kubik != this.masterKubik) {
            this.modeComboModel.setSelectedItem(this.slaveMode);
        }

        this.basicProgresser.stepDone();
        this.saveConfig();

        // When the index reaches the kubik count, the dialog closes, the calling kubik is
        // reselected and masterWriting is cleared. This ends the master chain.
        if (this.currentKubikIndex >= this.mf.tree.getKubikCount()) {
            this.basicProgresser.actionDone(true);
            this.mf.tree.setCurrentKubik(GlobalFlags.configCallerIndex);
            GlobalFlags.masterWriting = false;
        }
    }

    public void saveConfig() {
        
        // Reads the Config tab into a WRITE_REQ frame for the current kubik, updates that Kubik
        // and the General tab to match, sends the frame and renames the kubik's tree entry. Frame
        // bytes: 2 address, 3 turns high byte plus rotation bits, 4 turns low byte, 5 mode id, 6
        // brand id, 7 model id.
        ResourceBundle res = ResourceBundle.getBundle("cyvatix/KubikPanel", getLocale());

        String brand = "";
        String model = "";

        // msg is the MessageList array itself, not a copy, so any byte not written below keeps the
        // value of the previous write request.
        byte[] msg = MessageList.WRITE_REQ;

        Kubik kubik = mf.tree.getCurrentKubik();

        msg[2] = (byte) kubik.getAddress();

        // Example: 1900 turns puts 1900 / 256 = 7 in byte 3 and 1900 % 256 = 108 in byte 4. The
        // largest spinner value, 3800, gives 14 and 216.
        msg[3] = (byte) (Integer.parseInt(turnSpinner.getValue().toString()) / 256);

        msg[4] = (byte) (Integer.parseInt(turnSpinner.getValue().toString()) % 256);

        // The 0x3FFF mask keeps the low 14 bits, the part below the two rotation bits. Every
        // spinner value up to 3800 passes unchanged.
        kubik.setTurnPerDay(Integer.parseInt(turnSpinner.getValue().toString()) & 0x3FFF);

        String turnValueText = "" + turnSpinner.getValue();

        // matches("0") is true only when the whole text is "0", so zero turns show as Non-Stop
        // while 20 or 100 show the number.
        if (turnValueText.matches("0")) {
            turnGen.setText("Non-Stop");
        } else {
            turnGen.setText("" + turnSpinner.getValue());
        }

        int currentRotationMode = this.getSelectedRotationMode();

        // the rotation mode is carried in the upper bits of msg[3]
        switch (currentRotationMode) {
            // Counter-clockwise sets bit 7: subtracting 0x80 from the byte wraps, so 7 becomes
            // -121, which is 0x87. "Both" adds 0x40, so 7 becomes 0x47. Clockwise leaves the high
            // byte unchanged.
            case 1:
                msg[3] -= 0x80;
                break;
            case 2:
                msg[3] += 0x40;
                break;
        }
        
        // The code is stored before getRotationString is read, so the overview label names the new
        // direction.
        kubik.setRotationMode(currentRotationMode);

        rotationGen.setText(res.getString(kubik.getRotationString()));

        // The selected KubikMode's id, for example 0x05 for synchronous master, is both sent and
        // stored on the Kubik.
        msg[5] = (byte) ((KubikMode) this.modeComboModel.getSelectedItem()).getId();
        kubik.setMode(msg[5]);

        modeGen.setText(modeBox.getSelectedItem().toString());

        // The brand id is cut to one byte. A value of -1 after that cast takes the custom path
        // below.
        byte brandId = (byte) ((Brand) brandComboModel.getSelectedItem()).getId();
        msg[6] = brandId;

        kubik.setBrand(msg[6]);
        brandGen.setText(brandComboModel.getSelectedItem().toString());

        if (-1 == brandId) {
            // For a custom watch, the model byte comes from the Kubik, where customWatchSelected
            // sets it, not from the hidden model box. Empty names from customForm show as "-" in
            // the overview.
            msg[7] = (byte) kubik.getModel();

            brand = this.customForm.getBrand((byte) kubik.getModel());
            model = this.customForm.getModel((byte) kubik.getModel());

            if(!brand.equals(""))
                brandGen.setText(brand);
            else
                brandGen.setText("-");
            
            if(!model.equals(""))
                modelGen.setText(model);
            else
                modelGen.setText("-");

            this.customNameLabel.setText(brand + " - " + model);
        } else {

            // For a listed brand, the selected model's id is sent and stored, and it becomes the
            // id customForm is asked about if the brand is later switched to custom.
            msg[7] = (byte) ((Model) modelComboModel.getSelectedItem()).getId();
            kubik.setModel(msg[7]);
            modelGen.setText(modelComboModel.getSelectedItem().toString());
        }

        // The frame goes out after the Kubik and labels are updated; nothing here waits for a
        // reply before the tree text changes.
        mf.sc.sendMessage(msg);

        if (-1 == brandId) {
            // The tree entry uses the same "brand - model" form as customNameLabel, built from the
            // custom names or the two combo selections.
            mf.tree.changeText(brand + " - " + model);
        } else {
            mf.tree.changeText(brandComboModel.getSelectedItem() + " - " + modelComboModel.getSelectedItem());
        }
    }

    public void upgradeDone(boolean success) {
        // Without a progress dialog set, the upgrade result is ignored.
        if (null == this.progresser) {
            return;
        }

        this.progresser.actionDone(success);
    }

    public void customWatchSelected(byte watchId, String brand, String model) {
        // Records the custom watch on the current kubik only; nothing is sent until saveConfig
        // runs, which then reads this model byte back as the WRITE_REQ model id.
        System.out.println("new custom watch selected: " + brand + " - " + model + " with id: " + watchId);
        this.customNameLabel.setText(brand + " - " + model);
        Kubik kubik = this.mf.getCurrentKubik();
        kubik.setBrand((byte) -1);
        kubik.setModel(watchId);
    }

    // Initialise all elements of panel
    
    public void initPanel() {
        // Default selections: clockwise for both the config and test directions, and the red LED.
        this.CWButtonConfig.setSelected(true);
        this.CCWButtonConfig.setSelected(false);
        this.bothButton.setSelected(false);
        this.CWButtonTest.setSelected(true);
        this.CCWButtonTest.setSelected(false);
        this.redButton.setSelected(true);
        this.greenButton.setSelected(false);
        
        // Only the full-battery icon starts visible; updateFields picks the real one once a kubik
        // is loaded.
        this.battery1.setVisible(false);
        this.battery3.setVisible(false);
        this.battery2.setVisible(false);
        this.battery4.setVisible(false);
        this.battery5.setVisible(true);
       
    }

    public void updateFields(Kubik kubik) {
        
        ResourceBundle res = ResourceBundle.getBundle("cyvatix/KubikPanel", getLocale());
        // The auto-action flag is raised for the whole method, so the combo selections below are
        // not taken as user choices by modeBoxActionPerformed or loadButtonActionPerformed. It is
        // cleared only on the last line.
        GlobalFlags.setAutoAction(true);
        // Every load opens the General tab, whichever tab was showing before.
        this.kubikTab.setSelectedIndex(0);

        int brandId = kubik.getBrand();
        int modelId = kubik.getModel();

        if (-1 != brandId) {
            this.customEditBtn.setVisible(false);
            this.modelBox.setVisible(true);
            // Set data to combo box
            try {
                // Selecting the brand runs brandBoxActionPerformed, which refills the model list
                // before the model is selected from that same brand. If either lookup throws, the
                // first brand and its first model are shown, and the tree entry is renamed to
                // match.
                brandComboModel.setSelectedItem(mf.watchList.getBrand(kubik.getBrand()));
                modelComboModel.setSelectedItem(mf.watchList.getBrand(kubik.getBrand()).getModel(kubik.getModel()));

            } catch (Exception e) {
                // Kubik brand and model not set: fall back to the default watch
                brandComboModel.setSelectedItem(mf.watchList.getBrand(0));
                modelComboModel.setSelectedItem(mf.watchList.getBrand(0).getModel(0));
                mf.tree.changeText(mf.watchList.getBrand(0) + " - " + mf.watchList.getBrand(0).getModel(0));
            }

            // The overview labels are read back from the combos, so they show whatever the try or
            // the fallback selected.
            brandGen.setText(brandComboModel.getSelectedItem().toString());
            modelGen.setText(modelComboModel.getSelectedItem().toString());
        } else {
            String brand;
            String model;

            this.customEditBtn.setVisible(true);
            this.modelBox.setVisible(false);

            // customAutoSelection is raised only around this one selection. The selection also
            // runs brandBoxActionPerformed, which hides the model box and shows the edit button
            // again.
            GlobalFlags.customAutoSelection = true;
            // The watch list entry at the combo's last index is selected as the custom brand.
            this.brandComboModel.setSelectedItem(mf.watchList.getBrand(this.brandComboModel.getSize() - 1));
            GlobalFlags.customAutoSelection = false;

            // The kubik's model byte serves as the custom watch id for both name lookups; empty
            // results show as "-".
            brand = this.customForm.getBrand((byte) modelId);
            model = this.customForm.getModel((byte) modelId);

            if(!brand.equals(""))
                brandGen.setText(brand);
            else
                brandGen.setText("-");
            
            if(!model.equals(""))
                modelGen.setText(model);
            else
                modelGen.setText("-");
                
            this.customNameLabel.setText(brand + " - " + model);
            System.out.println("custom brand selected");
        }

        int turnPerDay = kubik.getTurnPerDay();
        // Values outside the spinner's range of 0 to 3800 are replaced by 0, which the overview
        // shows as Non-Stop. For example, a stored 4000 loads as 0.
        if (turnPerDay < 0 || turnPerDay > 3800) {
            turnPerDay = 0;
        }
        this.turnSpinner.setValue(turnPerDay);

        // Set data to text label
        
        String turnValueText = "" + this.turnSpinner.getValue();

        if (turnValueText.matches("0")) {
            turnGen.setText("Non-Stop");
        } else {
            turnGen.setText("" + this.turnSpinner.getValue());
        }

        this.rotationGen.setText(res.getString(kubik.getRotationString()));
        // The firmware version goes both to the update panel's text and, further down, to the
        // General tab's versionGen.
        this.firmwareText.setText(kubik.getFirmwareVersion());

        // Uses the same mapping as setSelectedRotationMode: 1 is counter-clockwise, 2 is both, and
        // anything else is clockwise.
        this.CWButtonConfig.setSelected(false);
        this.CCWButtonConfig.setSelected(false);
        this.bothButton.setSelected(false);
        switch (kubik.getRotationMode()) {
            case 0x1:
                this.CCWButtonConfig.setSelected(true);
                break;
            case 0x2:
                this.bothButton.setSelected(true);
                break;
            default:
                this.CWButtonConfig.setSelected(true);
                break;
        }

        this.versionGen.setText(kubik.getFirmwareVersion());
        // Selects the mode whose id equals the kubik's. If none matches, the previous selection
        // stays and modeGen shows it.
        for (int i = 0; i < this.modeComboModel.getSize(); i++) {
            KubikMode kubikMode = (KubikMode) this.modeComboModel.getElementAt(i);

            if (kubikMode.getId() == kubik.getMode()) {
                this.modeComboModel.setSelectedItem(kubikMode);
            }
        }
        this.modeGen.setText(this.modeComboModel.getSelectedItem().toString());

        // Battery status
        this.battery1.setVisible(false);
        // All icons are hidden first. The branches below show at most one, and none at all when
        // the zero-voltage text is used.
        this.battery3.setVisible(false);
        this.battery2.setVisible(false);
        this.battery4.setVisible(false);
        this.battery5.setVisible(false);

        // Maps the raw voltage linearly, 113 to 0% and 173 to 100%, using integer division. For
        // example, 143 gives (30 * 100) / 60 = 50%, shown with battery3, and 180 gives 111, shown
        // as 100%.
        int voltagePercent = ((kubik.getVoltage() - 113) * 100) / (173 - 113);

        // Readings below 50 show the zeroVoltText string and leave every battery icon hidden.
        if (kubik.getVoltage() < 50) {
            this.batValue.setText(res.getString("zeroVoltText"));
        } else {
            if (voltagePercent > 100) {
                this.batValue.setText("100%");
                this.battery5.setVisible(true);
            } else if (voltagePercent < 0) {
                this.batValue.setText("0%");
                this.battery1.setVisible(true);
            } else {
                this.batValue.setText("" + voltagePercent + "%");
                // Icon bands: above 85 uses battery5, 61 to 85 battery4, 41 to 60 battery3, 21 to
                // 40 battery2, and 0 to 20 battery1.
                if (voltagePercent > 85) {
                    this.battery5.setVisible(true);
                } else if (voltagePercent > 60) {
                    this.battery4.setVisible(true);
                } else if (voltagePercent > 40) {
                    this.battery3.setVisible(true);
                } else if (voltagePercent > 20) {
                    this.battery2.setVisible(true);
                } else {
                    this.battery1.setVisible(true);
                }
            }
        }

        // Type 0x00 hides every mode widget, and type 0x01 shows them. Any other type leaves their
        // visibility as the last load set it.
        if (kubik.getType() == 0x00) {
            this.modeBox.setVisible(false);
            this.modeConfigText.setVisible(false);
            this.modeGen.setVisible(false);
            this.modeGenText.setVisible(false);

            this.batValueLabel.setVisible(true);
            this.batValue.setVisible(true);
        } else if (kubik.getType() == 0x01) {
            this.modeBox.setVisible(true);
            this.modeConfigText.setVisible(true);

            this.modeGen.setVisible(true);
            this.modeGenText.setVisible(true);

            this.batValueLabel.setVisible(true);
            this.batValue.setVisible(true);
        }

        // Lowered only after every selection above, so later changes by the user to the mode box
        // or save button count as user actions again.
        GlobalFlags.setAutoAction(false);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    // Variables declaration - do not modify
    private javax.swing.JPanel ConfigPanel;
    private javax.swing.JRadioButton CCWButtonConfig;
    private javax.swing.JRadioButton CCWButtonTest;
    private javax.swing.JRadioButton CWButtonConfig;
    private javax.swing.JRadioButton CWButtonTest;
    private javax.swing.JPanel GeneralPanel;
    private javax.swing.JLabel LEDText;
    private javax.swing.JPanel TestPanel;
    private javax.swing.JLabel batValue;
    private javax.swing.JLabel batValueLabel;
    private javax.swing.JLabel battery1;
    private javax.swing.JLabel battery2;
    private javax.swing.JLabel battery3;
    private javax.swing.JLabel battery4;
    private javax.swing.JLabel battery5;
    private javax.swing.JRadioButton bothButton;
    private javax.swing.JComboBox brandBox;
    private javax.swing.JLabel brandConfigText;
    private javax.swing.JLabel brandGen;
    private javax.swing.JLabel brandGenText;
    private javax.swing.JLabel configTitle;
    private javax.swing.JButton customEditBtn;
    private javax.swing.JLabel customNameLabel;
    private javax.swing.JLabel firmwareText;
    private javax.swing.JLabel generalTitle;
    private javax.swing.JRadioButton greenButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel15;
    private javax.swing.JPanel jPanel16;
    private javax.swing.JPanel jPanel18;
    private javax.swing.JTabbedPane kubikTab;
    private javax.swing.JButton loadButton;
    private javax.swing.JComboBox modeBox;
    private javax.swing.JLabel modeConfigText;
    private javax.swing.JLabel modeGen;
    private javax.swing.JLabel modeGenText;
    private javax.swing.JComboBox modelBox;
    private javax.swing.JLabel modelConfigText;
    private javax.swing.JLabel modelGen;
    private javax.swing.JLabel modelGenText;
    private javax.swing.JLabel motorText;
    private javax.swing.JRadioButton redButton;
    private javax.swing.JButton restoreDefaultSettingsButton;
    private javax.swing.JLabel rotationConfigText;
    private javax.swing.JLabel rotationGen;
    private javax.swing.JLabel rotationGenText;
    private javax.swing.JButton startButtonTest;
    private javax.swing.JButton stopButtonTest;
    private javax.swing.JLabel testWarningLabel;
    private javax.swing.JLabel testsTitle;
    private javax.swing.JLabel turnConfigText;
    private javax.swing.JLabel turnGen;
    private javax.swing.JLabel turnGenText;
    private javax.swing.JButton turnOffButton;
    private javax.swing.JButton turnOnButton;
    private javax.swing.JSpinner turnSpinner;
    private javax.swing.JButton updateButton;
    private javax.swing.JLabel updateTitle;
    private javax.swing.JLabel versionGen;
    private javax.swing.JLabel versionGenText;
    // End of variables declaration            
    // </editor-fold>
}
