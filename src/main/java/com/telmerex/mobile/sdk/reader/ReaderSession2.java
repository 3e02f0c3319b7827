/*
 * Declares the operations a reader session offers: connecting, disconnecting and resetting,
 * setting protection and wiping or clearing keys, initialising a card, reading and listing
 * records, and writing messages, commands and blocks or checking block status. Every method except
 * isReady declares ServiceException for failures.
 */
package com.telmerex.mobile.sdk.reader;

import com.telmerex.mobile.sdk.service2.ServiceException;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.KeyFormat;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.config.ReaderSettings;
import com.telmerex.mobile.sdk.model2.FileIdentifier;
import com.telmerex.mobile.sdk.model2.ReaderReport;

import java.util.ArrayList;

public interface ReaderSession2 {

    // connection management

    public void connect() throws ServiceException;

    public boolean isConnected() throws ServiceException;

    /**
     * isReady takes the interface source and is the only member that declares no ServiceException,
     * so callers can query readiness without handling one.
     */
    public boolean isReady(PluginInterfaceSource source);

    public void disconnect() throws ServiceException;

    public void reset() throws ServiceException;

    // security management

    public void setProtection(PluginSecurityCategory secret) throws ServiceException;

    public void wipe(byte[] wipeKey) throws ServiceException;

    public void clearKey(byte[] key) throws ServiceException;

    // database management

    public void initCard(FileIdentifier cardType, boolean isStartup, boolean noRelease, boolean genuine) throws ServiceException;

    // database operations

    public ReaderSettings readRecord(FileIdentifier identifier) throws ServiceException;

    /**
     * Returns a raw ArrayList, so this signature does not fix the element type and callers must
     * cast each element.
     */
    public ArrayList listRecords() throws ServiceException;

    // i/o operations

    public void writeMessage(ReaderReport message, int remainingRounds) throws ServiceException;

    public void writeCommand(byte[] payload, KeyFormat keyFormat, PluginInterfaceSource interfaceSource) throws ServiceException;

    /**
     * verifyStatus and checkStatus take the same block id, addressing mode and source, and both
     * answer with a boolean.
     */
    public boolean verifyStatus(long blockId, AddressingMode2 mode, PluginInterfaceSource source) throws ServiceException;

    public boolean checkStatus(long blockId, AddressingMode2 mode, PluginInterfaceSource source) throws ServiceException;

    public void writeBlock(byte[] payload, long position, PluginInterfaceSource interfaceSource) throws ServiceException;

    public String lookupValue(String capability) throws ServiceException;

    public void release() throws ServiceException;

}
