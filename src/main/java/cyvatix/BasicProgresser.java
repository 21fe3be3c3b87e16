/*
 * Runs a progress dialog that counts finished steps against an expected total. The constructor
 * builds the widgets, stores the message key and step total, and reads the title and label text
 * from the cyvatix/BasicProgresser resource bundle in the dialog's locale. Each stepDone call
 * advances the bar and refreshes a "done/total" label. One final actionDone call ends the run: on
 * success it disposes the dialog, on failure it shows an error text and an Ok button that disposes
 * it.
 */
package cyvatix;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdesktop.layout.GroupLayout;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

public class BasicProgresser extends JDialog {
      
    int awaitingActions;
    int actionDone;
    String messageText;
    public BasicProgresser(Locale locale, String messageText, int awaitingActions) {
         try{
        this.awaitingActions=awaitingActions;
        this.messageText=messageText;
        actionDone=0;
        initComponents();
        // The window's close button is ignored, so the dialog closes only through dispose, either
        // from actionDone or from the Ok button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        setLocale(locale);
        ResourceBundle res = ResourceBundle.getBundle(
                    "cyvatix/BasicProgresser", getLocale());
        //set title
        setTitle(res.getString("winTitle"));
        //now set message
        statusLabel.setText(res.getString(messageText)+actionDone+"/"+awaitingActions);
        
        // Hidden while work runs; actionDone makes it visible.
        ackButton.setVisible(false);
        
         this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        
        setResizable(false);
        this.setAlwaysOnTop(true);}catch(Exception e){e.getMessage();}
        // Runs outside the try block, so the dialog gets its fixed 478x100 size even when earlier
        // setup threw.
        this.setSize(478, 100);
        
    }
    
    
    
    public void stepDone(){
        ResourceBundle res = ResourceBundle.getBundle(
                    "cyvatix/BasicProgresser", getLocale());
        actionDone++;
        // Integer percentage: 2 of 3 steps gives 200/3 = 66. awaitingActions must be non-zero or
        // this division throws.
        progressBar.setValue(actionDone*100/awaitingActions);
        statusLabel.setText(res.getString(messageText)+actionDone+"/"+awaitingActions);
        progressBar.updateUI();
        statusLabel.updateUI();
        
    }
    
    public void actionDone(boolean success){
        ResourceBundle res = ResourceBundle.getBundle(
                    "cyvatix/BasicProgresser", getLocale());
        
        // Success fills the bar and closes the dialog at once. Failure resets the bar and swaps
        // the counter for the error text, leaving the Ok button as the way to close.
        if(success){
            progressBar.setValue(100);
            this.dispose();
        }else{
            progressBar.setValue(0);
            statusLabel.setText(res.getString("errorText"));
            
        }
        ackButton.setVisible(true);
        // The wait cursor set in the constructor is restored in both outcomes.
        this.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton ackButton;
    private JPanel jPanel2;
    private JProgressBar jProgressBar1;
    private JProgressBar progressBar;
    private JLabel statusLabel;
    // End of variables declaration//GEN-END:variables
    
    private void initComponents() {
        jPanel2 = new JPanel();
        jProgressBar1 = new JProgressBar();
        progressBar = new JProgressBar();
        statusLabel = new JLabel();
        ackButton = new JButton();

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

        setName("basicProgresserFrame"); // NOI18N
        setResizable(false);

        // Fixed pixel positions: the bar spans the top row, and the label and Ok button share the
        // row below.
        getContentPane().setLayout(new AbsoluteLayout());
        getContentPane().add(progressBar, new AbsoluteConstraints(10, 10, 460, -1));

        // Placeholder text, replaced by the localized message in the constructor.
        statusLabel.setText("Update in progress, please wait..."); // NOI18N
        getContentPane().add(statusLabel, new AbsoluteConstraints(10, 40, -1, 30));

        ackButton.setText("Ok"); // NOI18N
        ackButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ackButtonActionPerformed(evt);
            }
        });
        
        getContentPane().add(ackButton, new AbsoluteConstraints(390, 40, -1, -1));
    }//GEN-END:initComponents

    private void formWindowDeactivated(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowDeactivated
    }//GEN-LAST:event_formWindowDeactivated

    private void ackButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ackButtonActionPerformed
        this.dispose();
    }//GEN-LAST:event_ackButtonActionPerformed
    
}
