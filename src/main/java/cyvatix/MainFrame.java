/*
 * Builds the main window, with a kubik tree and a Scan button on the left and an exchangeable
 * panel on the right, and owns the link to the kubiks. The constructor starts the external net2usb
 * process, builds the components, creates the panels and tree in initWindow, loads config.txt into
 * the connection fields and locale, and then calls serverCreate to open a SocketClient from those
 * fields. Once handlerCreate is called, an UpdateThread polls the client and hands each received
 * message to MessageHandler.parse. That parser calls back into methods here such as
 * askRestoreFirmware, upgradeDone, displayWriteConfig and displayDisconnected. Closing the window
 * saves the configuration and sends a disconnect request.
 */
package cyvatix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class MainFrame extends JFrame{

	/**
	 * A process for the external application used to communicate with
	 * the kubiks in usb form
	 */
	Process net2UsbApp;
	/**
	 * Read by MessageHandler to turn the brand and model bytes of a config answer into names.
	 */
	public WatchList watchList;

	/**
	 * The panel displayed when a kubik is selected in the tree
	 */
	public KubikPanel kubikInfo;
	/**
	 * The panel diplayed at start-up and when computer name is selected
	 */
	public ComputerPanel computerInfo;
	/**
	 * The module handling all tree action on the left of the window
	 */
	myTree tree;

	/**
	 * Stays null until handlerCreate runs. The update thread dereferences it for every message it
	 * receives.
	 */
	public MessageHandler messageHandler;
	/**
	 * The socket client used to communicate with the kubiks
	 */
	public SocketClient sc;

	/**
	 * Reference to the updating thread. It polls the socket client for
	 * received messages every 100 ms until stopped
	 */
	UpdateThread ut;

	int selPage;
	int nbKubik;
	/**
	 * Holds the local host address from initWindow, or stays null if that lookup throws. It is
	 * passed to myTree.
	 */
	String computerName;
	int firstAddress;
	int lastAddress;
	int masterAddress;

	/**
	 * Created only by askRestoreFirmware. While it is null, upgradeDone does nothing.
	 */
	Progresser progresser;

	private JTree KubikTree;
	private JButton ScanBtn;
	private JPanel changePanel;
	private JLabel jLabel1;
	private JPanel jPanel2;
	private JScrollPane jScrollPane1;
	private JPanel treePanel;

	public MainFrame(){
		// The launch result is only recorded here. The error dialog waits until readConfig has set
		// the locale for the resource bundle.
		boolean net2UsbAppLaunchSuccess = true;
		Runtime rt= Runtime.getRuntime();

		// launch app for usb protocol
		try{
			System.err.println("current working dir : "+System.getProperty("user.dir"));
			net2UsbApp = rt.exec(Variables.net2usbApp);
		}
		catch (Exception e){
			net2UsbAppLaunchSuccess = false;
		}

		watchList = new WatchList();
		// The order matters: initComponents creates changePanel, which initWindow fills.
		// initWindow creates computerInfo and kubikInfo, which readConfig writes into.
		// serverCreate then reads the address and port fields that readConfig filled.
		initComponents();
		initWindow();
		this.setIconImage(new ImageIcon(getClass().getResource("/cyvatix/images/kubikicon.png")).getImage());

		// read config and updates locale
		readConfig();
		// The bundle is looked up with the locale that readConfig just applied, so the error text
		// follows the saved language.
		ResourceBundle res = ResourceBundle.getBundle("cyvatix/MainFrame", getLocale());
		
		if(!net2UsbAppLaunchSuccess){
			JOptionPane.showMessageDialog(this, res.getString("net2usbStartError"), res.getString("errorPaneTitle"), JOptionPane.ERROR_MESSAGE);
		}
		
		try {
			// Waits 500 ms after the external process was started before the first connection
			// attempt.
			Thread.sleep(500);
		}
		catch (Throwable oops) {
			throw new OutOfMemoryError("An Error has occured");
		}
		

		serverCreate();
	}

	private void initComponents() {

		jPanel2 = new JPanel();
		treePanel = new JPanel();
		jScrollPane1 = new JScrollPane();
		KubikTree = new JTree();
		ScanBtn = new JButton();
		jLabel1 = new JLabel();
		changePanel = new JPanel();

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(
				jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
				.add(0, 100, Short.MAX_VALUE)
		);
		jPanel2Layout.setVerticalGroup(
				jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
				.add(0, 100, Short.MAX_VALUE)
		);

		// The windowClosing listener added below runs before the exit, so formWindowClosing still
		// gets to save and disconnect.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setName("mainFrame"); // NOI18N
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		KubikTree.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				KubikTreeMousePressed(evt);
			}
		});
		jScrollPane1.setViewportView(KubikTree);

		// This fixed label is replaced by the localized text whenever updateLanguage runs.
		ScanBtn.setLabel("Scan"); // NOI18N
		ScanBtn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				ScanBtnActionPerformed(evt);
			}
		});

		jLabel1.setIcon(new ImageIcon(getClass().getResource("/cyvatix/images/LogoSwissKubik.PNG")));

		GroupLayout treePanelLayout = new GroupLayout(treePanel);
		treePanel.setLayout(treePanelLayout);
		treePanelLayout.setHorizontalGroup(
				treePanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, treePanelLayout.createSequentialGroup()
						.addContainerGap(94, Short.MAX_VALUE)
						.add(ScanBtn, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
						.add(87, 87, 87))
						.add(treePanelLayout.createSequentialGroup()
								.addContainerGap()
								.add(jLabel1)
								.addContainerGap(96, Short.MAX_VALUE))
								.add(treePanelLayout.createSequentialGroup()
										.addContainerGap()
										.add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 272, GroupLayout.PREFERRED_SIZE)
										.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		treePanelLayout.setVerticalGroup(
				treePanelLayout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, treePanelLayout.createSequentialGroup()
						.addContainerGap()
						.add(jLabel1)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 585, Short.MAX_VALUE)
						.add(18, 18, 18)
						.add(ScanBtn, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
						.addContainerGap())
		);

		changePanel.setLayout(new BorderLayout());

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The tree panel keeps its preferred width, and changePanel takes all remaining width,
		// starting from 537.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.add(treePanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.RELATED)
						.add(changePanel, GroupLayout.DEFAULT_SIZE, 537, Short.MAX_VALUE)
						.addContainerGap()
				)
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(GroupLayout.TRAILING, layout.createSequentialGroup()
						.add(changePanel, GroupLayout.DEFAULT_SIZE, 714, Short.MAX_VALUE)
						.addContainerGap())
						.add(treePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);

		// pack sizes the frame from the preferred and default sizes given in the groups above.
		pack();
	}

	private void KubikTreeMousePressed(MouseEvent evt) {
	} 

	/**
	 * Runs before the frame exits. The order is: the kubik panel's close action, saving
	 * config.txt, sending DISCONNECT_REQ, and then a 100 ms pause before the exit goes on.
	 */
	private void formWindowClosing(WindowEvent evt) {
		kubikInfo.onCloseAction();
		writeConfig();
		sc.sendMessage(MessageList.DISCONNECT_REQ);
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * The event is never read, so MessageHandler calls this with null after a successful firmware
	 * upgrade to trigger a fresh scan. The tree is cleared first, and serverCreate then tears down
	 * and rebuilds the connection.
	 */
	public void ScanBtnActionPerformed(ActionEvent evt) {
		tree.initTree();
		serverCreate();
		kubikInfo.testTextDisplay(false);
	}

	/**
	 * Reads config.txt, falling back to default values
	 */
	private void readConfig() {
		// put default values first
		computerInfo.remoteAddrField.setText("localhost");
		computerInfo.remotePortField.setText("9385");
		computerInfo.updateAddrField.setText("localhost");
		computerInfo.updatePortField.setText("8080");
		// Used when config.txt is absent or has fewer than seven lines.
		setLocale(new Locale("en"));

		// Read from the working directory. The layout is seven lines: an ignored first line,
		// remote address, remote port, update address, update port, locale name and language
		// description. writeConfig produces the same layout. A missing line keeps its default.
		File file = new File("config.txt");
		if (file.exists()) {
			try {
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);

				// skip first line
				br.readLine();
				// When the file ends early, readLine returns null and Objects.toString keeps the
				// field's current text. A file with only three lines therefore keeps the default
				// update port.
				computerInfo.remoteAddrField.setText(Objects.toString(br.readLine(), computerInfo.remoteAddrField.getText()));
				computerInfo.remotePortField.setText(Objects.toString(br.readLine(), computerInfo.remotePortField.getText()));
				computerInfo.updateAddrField.setText(Objects.toString(br.readLine(), computerInfo.updateAddrField.getText()));
				computerInfo.updatePortField.setText(Objects.toString(br.readLine(), computerInfo.updatePortField.getText()));
				String localeName = br.readLine();
				String languageDescription = br.readLine();
				br.close();
				// The locale is only applied when the seventh line exists. A non-null description
				// implies the sixth line was read too, so localeName is not null here.
				if (languageDescription != null) {
					setLocale(new Locale(localeName));
					computerInfo.languageComboModel.setSelectedItem(new Language(localeName, languageDescription));
				}


			} catch (IOException e) {
				// Fields set before the failure keep their new values. Only the lines after it
				// stay at their defaults.
				System.out.println("ERROR - unable to open config file");
			}
		}
		// Both panels are refreshed with whichever locale is set, the default or the loaded one.
		computerInfo.updateLanguage(getLocale());
		kubikInfo.updateLanguage(getLocale());
	}

	/**
	 * Writes the seven-line layout that readConfig expects, with CRLF line ends. It returns false
	 * if any IOException occurs.
	 */
	public boolean writeConfig() {

		File file = new File("config.txt");
		try {
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			FileWriter fw = new FileWriter(file);
			// This first line is a placeholder that readConfig skips.
			fw.write("0\r\n");
			fw.write(computerInfo.remoteAddrField.getText() + "\r\n");
			fw.write(computerInfo.remotePortField.getText() + "\r\n");
			fw.write(computerInfo.updateAddrField.getText() + "\r\n");
			fw.write(computerInfo.updatePortField.getText() + "\r\n");
			// The selected combo item is read as a Language. Its locale name and description
			// become lines six and seven.
			fw.write(((Language)computerInfo.languageComboModel.getSelectedItem()).getLocaleName() + "\r\n");
			fw.write(((Language)computerInfo.languageComboModel.getSelectedItem()).getDescription() + "\r\n");
			fw.flush();
			fw.close();
			return true;
		} catch (IOException e) {
			System.out.println("ERROR - unable to create config file");
			return false;
		} 
	}

	/**
	 * The locale is set first, and then each component re-reads its texts. Any exception ends the
	 * remaining updates without a message, so later components keep their old language.
	 */
	public void setCurrentLocale(String localeName){
		setLocale(new Locale(localeName));
		try{
			updateLanguage(getLocale());
			computerInfo.updateLanguage(getLocale());
			kubikInfo.updateLanguage(getLocale());
			tree.updateLanguage(getLocale());
		} catch (Exception e){

		}
	}

	public void updateLanguage(Locale locale){
		// The locale argument is not read. The bundle comes from getLocale(), which
		// setCurrentLocale has already set to the same value.
		ResourceBundle res = ResourceBundle.getBundle("cyvatix/MainFrame", getLocale());
		ScanBtn.setText(res.getString("scan"));

	}

	/**
	 * The poll loop between the socket client and the message handler. It runs until stopThread
	 * clears doRun or until a non-runtime exception escapes the inner handler.
	 */
	public class UpdateThread extends Thread {

		boolean disconnect = true;
		MainFrame frame;

		public UpdateThread(MainFrame frame) {
			this.frame = frame;
		}

		public void startThread() {
			start();

		}

		/**
		 * serverCreate spins on this until run has left its loop.
		 */
		public boolean isRunning() {
			return doRun;
		}

		public void stopThread() {
			doRun = false;
		}
		private boolean doRun = false;

		@Override
		public void run() {
			doRun = true;

			try {
				while (doRun) {

					//############################# message reception part ##############
					try {
						// A null return means no message is waiting, so this round only sleeps.
						ByteArray ba = frame.sc.getLastByteMessage();
						if (ba != null) {
							frame.messageHandler.parse(ba.getByteArray());
						}

						// Each round handles at most one message and then sleeps 100 ms, so about
						// ten messages a second get parsed.
						sleep(100);
					} catch (InterruptedException | RuntimeException ex) {
						// A message that parse cannot handle is logged and the loop goes on.
						Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			} catch (Exception e) {
				// Any other exception ends the loop. It also clears doRun, so serverCreate's wait
				// for this thread returns.
				doRun = false;
			}
		}
	}

	/**
	 * Runs when a booting kubik reports its type. After two confirmations, the matching rescue hex
	 * file is copied to ./incoming/firmware.hex, a Progresser is shown and UPGRADE_REQ is sent.
	 * The outcome comes back through upgradeDone.
	 */
	public void askRestoreFirmware(byte kubikType){

		ResourceBundle res = ResourceBundle.getBundle("cyvatix/Update", getLocale());
		int answer = JOptionPane.showConfirmDialog(this, res.getString("reallyRestoreAsk"), res.getString("winTitle"), JOptionPane.YES_NO_OPTION);
		if (JOptionPane.YES_OPTION != answer) {
			return;
		}
		answer = JOptionPane.showConfirmDialog(this, res.getString("usbWarningText"), res.getString("winTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (JOptionPane.OK_OPTION != answer) {
			return;
		}

		// A failed mkdir is ignored. The copy below then fails, and the progress dialog shows the
		// failure without UPGRADE_REQ being sent.
		File file = new File("./incoming/");
		if (!file.exists()) {
			try {
				file.mkdir();
			} catch (Exception e) {
			}
		}

		File srcFile;
		// Type 0x02 selects the second rescue file. 0x01 and any other value select the first.
		switch(kubikType){
		case 0x01:
			srcFile = new File("./firmware/typea_rescue.hex");
			break;
		case 0x02:
			srcFile = new File("./firmware/typeb_rescue.hex");
			break;
		default:
			srcFile = new File("./firmware/typea_rescue.hex");
		}


		boolean copied = true;
		// The copy goes line by line, so line ends in the output use the platform separator
		// whatever the source used.
		try (BufferedReader br = new BufferedReader(new FileReader(srcFile));
			BufferedWriter bw = new BufferedWriter(new FileWriter("./incoming/firmware.hex"))) {
			String line;
			while ((line = br.readLine()) != null) {
				bw.write(line);
				bw.newLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
			copied = false;
		}


		// The dialog is shown in both cases, so a failed copy is reported through the same window
		// as a failed upgrade.
		progresser = new Progresser(this, getLocale());
		progresser.setLocationRelativeTo(this);
		progresser.toFront();
		progresser.setVisible(true);
		if (!copied) {
			// without a rescue firmware file the kubik is not asked to upgrade
			progresser.actionDone(false);
			return;
		}
		sc.sendMessage(MessageList.UPGRADE_REQ);

	}

	/**
	 * MessageHandler calls this for every upgrade answer. Without a restore started here,
	 * progresser is null and the call is ignored.
	 */
	public void upgradeDone(boolean success) {
		if (null == progresser) {
			return;
		}
		progresser.actionDone(success);
	}

	/**
	 * Starts the net2usb app to be able to communicate with all usb
	 * kubiks, and reconnects to the server.
	 */
	public void launchNet2usb() {
		Runtime rt= Runtime.getRuntime();

		try{

			net2UsbApp = rt.exec(Variables.net2usbApp);

		}
		catch (Exception e){
			ResourceBundle res = ResourceBundle.getBundle("cyvatix/MainFrame", getLocale());
			JOptionPane.showMessageDialog(this, res.getString("net2usbStartError"), res.getString("errorPaneTitle"), JOptionPane.ERROR_MESSAGE);
		}
		serverCreate();
		try {
			Thread.sleep(50);
		} catch (Throwable oops) {
			throw new OutOfMemoryError("An Error has occured");
		}
	}

	/**
	 * Replaces any existing client and update thread before opening a new connection. The old
	 * client must report disconnected and the old thread must have stopped before a new client is
	 * built.
	 */
	public void serverCreate() {

		// if sc existed, aka if it has beem init before, stop its connection
		if(sc != null){
			sc.stopConnection();
			while(sc.isConnected()){
				
			}
		}
		// if updateThread exist, aka if init had been perfomed before, stops it
		if(ut != null){
			ut.stopThread();

			// we wait there that ut finished, so we are sure that 
			// old datas doesnt parse
			while(ut.isRunning()){

			}
			// Clearing ut lets the next handlerCreate start a fresh thread, and a later
			// serverCreate skips the wait.
			ut = null;
		}
		
		System.gc();

		sc = new SocketClient(true, this);
		sc.setServerAddress(computerInfo.remoteAddrField.getText());
		// Integer.decode also accepts hex ("0x2499") and leading-zero octal ("010" gives 8). Text
		// that is not a number throws NumberFormatException, which is not caught here.
		sc.setServerListenPort(Integer.decode(computerInfo.remotePortField.getText()));

		// The result is only logged. A failed connection leaves sc in place for the next Scan or
		// reconnect.
		if (sc.startConnection()) {
			System.err.println("CONNECTED");
		} else {
			System.err.println("UNCONNECTED");
		}
	}

	/**
	 * The handler must exist before the thread starts, because each polled message is passed to
	 * messageHandler.parse. CONNECT_REQ is sent once polling runs, so its answer is picked up.
	 */
	public void handlerCreate(){
		messageHandler = new MessageHandler(this);
		ut = new UpdateThread(this);
		ut.start();
		sc.sendMessage(MessageList.CONNECT_REQ);
	}

	/**
	 * The tree is emptied before the warning, so the stale kubik list is gone while the dialog is
	 * open.
	 */
	public void displayDisconnected(){
		tree.initTree();
		ResourceBundle res = ResourceBundle.getBundle("cyvatix/MainFrame", getLocale());
		JOptionPane.showMessageDialog(this, res.getString("connectionLost"), res.getString("errorPaneTitle"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * While the auto-config count is exactly 1, the answer is consumed silently and the count
	 * drops to 0. Any other count, such as 0 or 2, shows the dialog and leaves the count
	 * unchanged.
	 */
	public void displayWriteConfig(boolean success){
		// no message while a single auto-configured kubik is still counted
		if (GlobalFlags.getAutoConfigKubikCount() == 1) {
			GlobalFlags.setAutoConfigKubikCount(GlobalFlags.getAutoConfigKubikCount() - 1);
			return;
		}


		ResourceBundle res = ResourceBundle.getBundle("cyvatix/MainFrame", getLocale());
		if(success){
			JOptionPane.showMessageDialog(this, res.getString("writeConfigDone"), res.getString("stdPaneTitle"), JOptionPane.INFORMATION_MESSAGE);
		}
		else{
			JOptionPane.showMessageDialog(this, res.getString("writeConfigError"), res.getString("errorPaneTitle"), JOptionPane.WARNING_MESSAGE);
		}
	}

	public void displayRestoreConfig(boolean success){
		ResourceBundle res = ResourceBundle.getBundle("cyvatix/MainFrame", getLocale());
		if(success){
			JOptionPane.showMessageDialog(this, res.getString("restoreConfigDone"), res.getString("stdPaneTitle"), JOptionPane.INFORMATION_MESSAGE);
			// The flag must be set before the read is sent, because MessageHandler checks it when
			// the answer arrives.
			GlobalFlags.setRestoringDefault(true);
			// we send a read with that kubik address; the restoring flag makes
			// the answer update the shown kubik instead of adding a new one
			byte[] array = MessageList.READ_REQ;
			Kubik kubik = tree.getCurrentKubik();
			// The (byte) cast keeps the low 8 bits of the address. For example, 200 is sent as the
			// byte -56, which has the same bit pattern.
			array[2] = (byte)kubik.getAddress();
			sc.sendMessage(array);
		}
		else{
			JOptionPane.showMessageDialog(this, res.getString("restoreConfigError"), res.getString("errorPaneTitle"), JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Initializes the window and its default "standard" settings
	 */
	public void initWindow() {



		// No comment needed here.
		this.setTitle("SwissKubiK");

		try {
			// The computer is identified by its local IP address string. If the lookup throws,
			// computerName stays null.
			computerName = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
		}




		// The panels are created before the tree. The computer panel is the first content of
		// changePanel.
		kubikInfo = new KubikPanel(this);
		computerInfo = new ComputerPanel(this, getLocale());
		changePanel.add(computerInfo, BorderLayout.CENTER);

		tree = new myTree(this, KubikTree, computerName);

	}

	/**
	 * MessageHandler calls this with "4.1" when a scanned kubik reports that firmware version.
	 */
	public void updateDefaultWatch(String fw) {
		kubikInfo.replaceDefaultWatch(fw);
	}

	public Kubik getCurrentKubik() {
		return tree.getCurrentKubik();
	}

	public void rootPanelSelected() {
		// After removeAll and add on a showing container, validate lays the new child out and
		// repaint draws it. Without these, the old panel may stay on screen.
		changePanel.removeAll();
		changePanel.add(computerInfo, BorderLayout.CENTER);
		changePanel.validate();
		changePanel.repaint();
	}

	public void leafPanelSelected(Kubik kubik) {
		// The kubik panel is filled with the selected kubik before the layout pass, so it is first
		// drawn with that kubik's values.
		computerInfo.unselectAdvancedTab();
		changePanel.removeAll();
		changePanel.add(kubikInfo, BorderLayout.CENTER);
		kubikInfo.updateFields(kubik);
		changePanel.validate();
		changePanel.repaint();
	}
	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// The frame is built and shown on the Swing event thread.
		java.awt.EventQueue.invokeLater(new Runnable() {

			public void run() {
				new MainFrame().setVisible(true);
			}
		});
	}
}
