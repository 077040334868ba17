package com.zallaren.nixrobot.ui;

import com.zallaren.socket.SocketHelper;
import com.zallaren.socket.SocketMessage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks the user whether to allow remote support now; the answer goes to the server.
 */
public class PermissionDialog extends JDialog {

    /**
     * Show the dialog, not modal.
     *
     * @param socketDataModel the request, which carries the answer back
     */
    public PermissionDialog(SocketMessage socketDataModel) {
        super((java.awt.Frame) null, "Remote support", false);
        JLabel question = new JLabel("Allow remote support of this computer now?");
        question.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
        JButton allow = new JButton("Allow");
        JButton deny = new JButton("Deny");
        allow.addActionListener(e -> answer(socketDataModel, "true"));
        deny.addActionListener(e -> answer(socketDataModel, "false"));
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(allow);
        buttons.add(deny);
        add(question, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Send the answer and close.
     *
     * @param socketDataModel the request
     * @param allowed "true" or "false"
     */
    private void answer(SocketMessage socketDataModel, String allowed) {
        socketDataModel.setResponseData(allowed);
        SocketHelper.sendDataToServer(socketDataModel);
        dispose();
    }
}
