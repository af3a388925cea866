package com.allaza.quabefen.network.backendinterfaces.transfer.checks;

import com.allaza.quabefen.network.backendinterfaces.exception.FileSenderException;
import com.allaza.quabefen.network.backendinterfaces.networkedentities.NetworkedEntity;
import com.allaza.quabefen.network.backendinterfaces.networkedentities.NetworkedState;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts entities into valid and erroneous and builds one combined message; an empty message means
 * no errors.
 */
public abstract class NetworkedEntityStatusChecker<T extends NetworkedEntity> {
    protected List<T> entitiesToCheck;

    /**
     * Holds entities of any kind, not just files, despite the names.
     */
    protected List<NetworkedEntity> erroneousFiles;
    protected List<NetworkedEntity> validFiles;

    // eg list of States types that made errors. i.e.
    // "invalid filename, readonly folder"
    protected List<NetworkedState> foundErrorTypes;
    protected String errorMessage;

    /**
     * Each instance is single-use: check() appends to the lists, so a second call duplicates
     * entries.
     */
    public NetworkedEntityStatusChecker(List<T> entitiesToCheck) {
        this.entitiesToCheck = entitiesToCheck;
        this.errorMessage = "";
        this.erroneousFiles = new ArrayList<NetworkedEntity>();
        this.validFiles = new ArrayList<NetworkedEntity>();
        this.foundErrorTypes = new ArrayList<NetworkedState>();
    }

    /**
     * will check the files provided in the constructor. if invalid files are
     * found, you can call createException to retrieve a Exception with the
     * right error message etc.
     *
     * {@see #createException()}
     */
    public void check() {
        // A null or empty list sets a message and leaves both lists empty, so areErrorsFound() is
        // true.
        if (entitiesToCheck == null)
            setNullErrorMessage();

        else if (entitiesToCheck.size() == 0)
            setEmptyErrorMessage();

        else {
            // check all files and process by standard
            for (T currentFile : entitiesToCheck)
                if (isEntityOk(currentFile))
                    validFiles.add(currentFile);
                else
                    processInvalidEntity(currentFile);
        }
    }

    /**
     * The first invalid entity sets the message; later ones only append if their state is new.
     */
    private void processInvalidEntity(T currentFile) {
        erroneousFiles.add(currentFile);

        if (!errorMessagePresent()) {
            addErrorType(currentFile);
            setErrorMessage(currentFile);
        } else if (isNewErrorType(currentFile)) {
            addErrorType(currentFile);
            addToErrorMessage(currentFile);
        }
    }

    private void addErrorType(T currentFile) {
        foundErrorTypes.add(currentFile.getState());
    }

    private boolean isNewErrorType(T currentFile) {
        // States are compared by identity, so equal-but-distinct state objects count as different
        // error types.
        for (NetworkedState error : foundErrorTypes)
            if (error == currentFile.getState())
                return false;

        return true;
    }

    public boolean areErrorsFound()
    {
        return errorMessagePresent();
    }

    private boolean errorMessagePresent() {
        // Subclasses must always set a non-empty message on error, or errors go unreported.
        return !errorMessage.isEmpty();
    }

    /**
     * @return an exception carrying the error message and the erroneous and valid entities
     */
    public FileSenderException createException() {
        // Safe to call before check(), but then the message is empty and both lists are empty.
        FileSenderException e = new FileSenderException(errorMessage);
        e.addErroneousEntities(erroneousFiles);
        e.addValidEntities(validFiles);

        return e;
    }

    protected abstract void setNullErrorMessage();

    protected abstract void setEmptyErrorMessage();

    protected abstract boolean isEntityOk(T entity);

    protected abstract void setErrorMessage(T currentFile);

    protected abstract void addToErrorMessage(T currentFile);
}
