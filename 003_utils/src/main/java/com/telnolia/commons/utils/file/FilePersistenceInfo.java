package com.telnolia.commons.utils.file;

import java.io.Serializable;
import java.util.Date;

/**
 * Informações de persistência de um arquivo: data de criação e caminhos no banco e no disco.
 *
 */
public class FilePersistenceInfo implements Serializable {

	/**
	 * Keep this value unchanged while the fields stay compatible, or instances serialized earlier
	 * will fail to deserialize.
	 */
	private static final long serialVersionUID = -6642636686913983012L;

	private Date creationDate;
	private String dbPath;
	private String filePath;

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getDbPath() {
		return dbPath;
	}

	public void setDbPath(String dbPath) {
		this.dbPath = dbPath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
