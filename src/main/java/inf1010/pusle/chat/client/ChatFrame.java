/*
 * Swing window that shows the chat log, the user list and an input line, and joins the client as a
 * packet listener. It is added after the client's own handler, so it sees each packet first. It
 * takes user and message packets and passes the rest on by returning false. Packets arrive on the
 * client's reading thread, so every change to components is queued onto the Swing event thread,
 * while typed lines go straight to the client.
 */
package inf1010.pusle.chat.client;

import inf1010.pusle.chat.ChatUtilities;
import inf1010.pusle.chat.Message;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class ChatFrame extends JFrame implements ChatListener {

    /**
     * Backing data for userList. The list is handed this vector again after each change so the
     * display refreshes.
     */
    private Vector<String> users;
    private JList userList;
    private JTextPane chatField;
    private JTextField inputField;
    private ChatClient client;

    /**
     * Foreground colours for plain text, join notices, leave notices and sender names in the chat
     * log.
     */
    private static final Color MSG_COLOR = new Color(48, 64, 80);
    private static final Color JOIN_COLOR = new Color(64, 160, 64);
    private static final Color LEFT_COLOR = new Color(160, 64, 64);
    private static final Color USER_COLOR = new Color(80, 48, 32);

    ChatFrame(ChatClient client) {
        super("PusleChat");
        this.client = client;
        // Placed ahead of the client's own handler, since addChatListener inserts at the front.
        this.client.addChatListener(this);
        Container cp = this.getContentPane();

        users = new Vector<>();
        userList = new JList(users);
        userList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userList.setLayoutOrientation(JList.VERTICAL);
        userList.setForeground(MSG_COLOR);
        JScrollPane userPane = new JScrollPane(userList);
        // Only the width of 100 matters here: BorderLayout stretches a LINE_END component to the
        // frame's height.
        userPane.setPreferredSize(new Dimension(100, 0));

        inputField = new JTextField();
        // Runs when Enter is pressed in the input field.
        inputField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String msg = inputField.getText();
                // Empty input is never sent. The field is cleared only after a send, so text that
                // is too long or could not be sent stays there.
                if (!msg.isEmpty() && ChatFrame.this.client.sendMessage(msg)) {
                    inputField.setText("");
                }
            }
        });

        chatField = new JTextPane();
        JScrollPane chatPane = new JScrollPane(chatField);
        chatField.setEditable(false);

        cp.add(userPane, BorderLayout.LINE_END);
        cp.add(inputField, BorderLayout.PAGE_END);
        // Added without a constraint, so the chat log takes BorderLayout's centre and all the
        // space that remains.
        cp.add(chatPane);

        this.setSize(600, 480);
        this.setLocationRelativeTo(null);
        this.setResizable(true);

        this.setVisible(true);
        // Closing the window ends the process, which runs the client's shutdown hook and sends
        // DISCONNECT to the server.
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);

        this.inputField.requestFocus();
    }

    /**
     * Must run on the event thread; handleMessage queues it there.
     */
    protected void addUser(String user) {
        users.add(user);
        userList.setListData(users);
    }

    /**
     * Vector.remove drops only the first matching name, so a duplicated name stays listed once.
     */
    protected void removeUser(String user) {
        users.remove(user);
        userList.setListData(users);
    }

    protected void printMessage(String msg) {
        appendMessage(msg + "\n", MSG_COLOR);
    }

    /**
     * Appends str at the end of the log in the given colour. With the caret at the end and nothing
     * selected, the attributes set here become the input attributes and replaceSelection works as
     * an insert, so earlier text keeps its own colour.
     */
    private void appendMessage(String str, Color color) {
        StyleContext sc = StyleContext.getDefaultStyleContext();
        AttributeSet aset = sc.addAttribute(
                SimpleAttributeSet.EMPTY, StyleConstants.Foreground, color);

        int len = chatField.getDocument().getLength();
        chatField.setCaretPosition(len);
        chatField.setCharacterAttributes(aset, false);

        // Temporarily allow editing to actually insert
        // (since we prevented user from editing here)
        chatField.setEditable(true);
        chatField.replaceSelection(str);
        chatField.setEditable(false);
    }

    @Override
    public boolean handleMessage(final Message message) throws IOException {
        switch (message.getType()) {
            case ChatUtilities.NEW_USER:
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        appendMessage(String.format("*** %s joined the chat ***%n", message.getData()), JOIN_COLOR);
                        addUser(message.getData());
                    }
                });
                return true;
            case ChatUtilities.USER_LEFT:
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        appendMessage(String.format("*** %s left the chat ***%n", message.getData()), LEFT_COLOR);
                        removeUser(message.getData());
                    }
                });

                return true;
            case ChatUtilities.USER_LIST:
                // A null or empty entry ends the server's user list. It is still claimed with true
                // so the console handler does not print it.
                if (message.getData() != null && !message.getData().isEmpty()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            addUser(message.getData());
                        }
                    });
                }
                return true;
            case ChatUtilities.MESSAGE_FROM:
                // The sender name goes in without a newline. The MESSAGE that follows adds the
                // text and the line break through printMessage, giving "alice: hello".
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        appendMessage(message.getData() + ": ", USER_COLOR);
                    }
                });
                return true;
            case ChatUtilities.MESSAGE:
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        printMessage(message.getData());
                    }
                });
                return true;
        }
        // Other types, such as DISCONNECT, the error packets and WELCOME, are left to the client's
        // console handler.
        return false;
    }
}
