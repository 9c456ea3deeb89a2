package com.melbebex.www.jcprintersdk;

import com.snbc.sdk.barcode.enumeration.InstructionType;

/**
 * A session with an SNBC printer: its settings, forms and images in the command set of its
 * instruction type (BplPrinter).
 */
public class PrinterHolder {
    private final PrinterConnection connection;
    /**
     * Null until initialize; renewHeader and every API getter below read it.
     */
    private BplPrinter commands;

    private PrinterHolder(PrinterConnection connection) {
        this.connection = connection;
    }

    public static class SessionBuilder {
        private PrinterConnection connection;
        private InstructionType type;

        public void setConnection(PrinterConnection connection) {
            this.connection = connection;
        }

        public void setInstructionType(InstructionType type) {
            this.type = type;
        }

        public PrinterHolder build() {
            // Both must be set first, else IllegalStateException.
            if (connection == null || type == null) {
                throw new IllegalStateException("connection and instruction type first");
            }
            return new PrinterHolder(connection);
        }
    }

    /**
     * Must run before renewHeader and the API getters, which all use commands.
     */
    public void initialize() {
        commands = BplPrinter.create(connection);
    }

    /**
     * Drops replies left from before the session.
     */
    public void prepare() throws java.io.IOException {
        // Only a Bluetooth link has a buffer to clear; other links are left as they are.
        if (connection instanceof BluetoothConnection) {
            ((BluetoothConnection) connection).clearBuffer();
        }
    }

    /**
     * Back to one copy with no gap.
     */
    public void renewHeader() {
        commands.copies = 1;
        commands.labelGap = 0;
    }

    public PrintMethodApi getPrintMethodManager() {
        // Each call returns a new inner object bound to this session's command set.
        return commands.new PrintMethodReader();
    }

    /**
     * BPL-C has no commands of its own to begin a form or to end and abort one (the layout begins
     * it, FORM and PRINT end it), so the session sends nothing for those two.
     */
    public FormApi control() {
        // Printing itself goes through the command set's form control.
        FormApi form = commands.new PrintFormControl();
        return new FormApi() {
            @Override
            public void printForm(int labelCount, int copies) throws java.io.IOException {
                form.printForm(labelCount, copies);
            }

            @Override
            public void unsupportedCommand() {
            }

            @Override
            public void unsupportedBarFunction() {
            }
        };
    }

    public PrinterSettingsApi config() {
        return commands.new PrinterSettings();
    }

    public ImageApi editor() {
        return commands.new ImageDrawer();
    }
}
