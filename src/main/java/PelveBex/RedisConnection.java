/*
 * Adapts a Redis server to the driver's connection interfaces. It lazily builds one RedisSession
 * from the connection properties and reports a fixed catalog CData and schema Redis, whose tables
 * come from configured definitions, a fixed Keys table and names returned by the session. Queries
 * go to a table reader, updates go to a RedisBatch executor, and expression evaluation goes to a
 * separate connection. The session, its settings and the executor are shared state: getSession
 * creates a new executor whenever it reconnects, so batch calls depend on an earlier open, query
 * or update. Raw commands and key fetches go to the default node first, and any redirected
 * commands are re-sent to the named node afterwards.
 */
package PelveBex;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class RedisConnection implements DataConnection, TestableConnection, BatchExecutor, ErrorRecovery {
	/**
	 * Assigned only by createExecutor after a successful connect in getSession; it stays null
	 * until then, so the batch methods below need an earlier call that went through getSession.
	 */
	private RedisBatch executor = null;
	/**
	 * Source of every value read in buildSettings, and also handed to statements, readers and the
	 * batch executor; it is cast to DriverProperties where metadata or logging needs it.
	 */
	private ConnectionProperties properties = null;
	/**
	 * Created lazily by getSession and set back to null by close; every operation on this
	 * connection shares it.
	 */
	private RedisSession session = null;
	
	/**
	 * Only stores the properties; no session or settings exist until getSession first runs.
	 */
	public RedisConnection(ConnectionProperties connprop) {
		properties = connprop;
	}
	
	
	@Override
    public void setProperties(ConnectionProperties connprop) {
    	// Settings are built from properties only when the session is null, so a change made here
    	// does not reach an existing session until close has run.
    	properties = connprop;
    }
    

    @Override
    public boolean isAutoCommit() throws Exception {		
		// Reported as auto-commit because commit, rollback, beginTransaction and the other
		// transaction hooks below do nothing.
		return true;
	}
	

	@Override
	public void setReadOnly(boolean isReadOnly) throws Exception {
		
	}


	@Override
	public void commit() throws Exception {
		
	}


	@Override
	public void rollback() throws Exception {
		
	}


	@Override
	public void beginTransaction() throws Exception {
		
	}


	@Override
	public void setTransactionIsolation(int level) throws Exception {
		
	}


	@Override
	public void clearWarnings() throws Exception {
		
	}


	@Override
	public Catalog[] getCatalogs() throws Exception {
		return Catalog.fromNames(new String[] { "CData" });
	}
	
	
	@Override
	public Schema[] getSchemas(String catalog) throws Exception {
		return new Schema[] { new Schema("CData", "Redis", null)};
	}
	
	

	@Override
	public TableInfo[] getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws Exception {
		// A null types array means no filter; a filter that lacks TABLE yields an empty result
		// because every entry built below has type TABLE.
		if (types != null && !Utils.contains(types, "TABLE", true))
			return new TableInfo[0];
		
		RedisSession connection = getSession();
		
		// Locks the shared session while its defined-table map and table names are read.
		synchronized(connection) {
			String TABLE_CAT = "CData";
			String TABLE_SCHEM = "Redis";
			
	    	// Flat name/value pairs, so each table reports insertable, updateable and deletable as
	    	// true; one list instance is shared by every TableInfo built here.
	    	List<String> table_props = new ArrayList<String>();
	    	table_props.add("IsInsertable");
	    	table_props.add("true");
	    	table_props.add("IsUpdateable");
	    	table_props.add("true");
	    	table_props.add("IsDeletable");
	    	table_props.add("true");

	    	
	    	List<TableInfo> tables = new ArrayList<TableInfo>(); 
			
			// Configured definitions come first and are reported under def.name, the name as
			// written, not under the map key.
			if (connection.getSettings().definedTables.size() > 0) {
				Enumeration<String> keys = connection.getSettings().definedTables.keys();
				while (keys.hasMoreElements()) {
			        String key = keys.nextElement();
			        TableDefinition def = connection.getSettings().definedTables.get(key);
			        if (tablePattern != null && !Utils.matches(tablePattern, def.name))
			        	continue;
			        tables.add(new TableInfo(TABLE_CAT, TABLE_SCHEM, def.name, "TABLE", null, null, false, table_props));
				}
			}
			
			// The Keys table is listed whenever the pattern is null or matches it, whatever the
			// server holds.
			if (tablePattern == null || Utils.matches(tablePattern, "Keys"))
				tables.add(new TableInfo(TABLE_CAT, TABLE_SCHEM, "Keys", "TABLE", null, null, false, table_props));
			
		
			String[] table_names = connection.getTableNames();
			for (int i = 0; i < table_names.length; i++) {
				if (tablePattern == null || Utils.matches(tablePattern, table_names[i]))
					tables.add(new TableInfo(TABLE_CAT, TABLE_SCHEM, table_names[i], "TABLE", null, null, false, table_props));
			}
			
			// Result order is defined tables, then Keys, then session table names, each filtered
			// by tablePattern.
			return tables.toArray(new TableInfo[tables.size()]);
		}
	}
	
	
	
	

	@Override
	public ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception {
		RedisSession connection = getSession();
		// getTables is called with null types so that every matching table qualifies; the session
		// builds the column list from those TableInfo entries.
		return connection.getColumns(getTables(catalog, schemaPattern, tableNamePattern, null));
	}



	@Override
	public RowIdentifierInfo[] getBestRowIdentifier(String catalog, String schemaPattern, String tableNamePattern, int scope) throws Exception {
		return new RowIdentifierInfo[0];
	}
	
	


	@Override
	public KeyInfo[] getPrimaryKeys(String catalog, String schemaPattern, String tableNamePattern) throws Exception {
		return null;
	}


	@Override
	public IndexInfo[] getIndexInfo(String catalogName, String schemaName, String tableName) throws Exception {
		// Index metadata comes from MetadataHelper and not from the session, which is why
		// properties must be a DriverProperties.
		return MetadataHelper.getIndexes((DriverProperties)properties, catalogName, schemaName, tableName);
	}
	
	
	
	@Override
	public ProcedureInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
		// Reports one fixed procedure, Flush, in the same catalog and schema; getProcedureColumns
		// lists no parameters for it.
		return new ProcedureInfo[] { new ProcedureInfo("CData", "Redis", "Flush", "", "", null) };
	}	
	
	
	@Override
	public ProcedureParameter[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
		return new ProcedureParameter[0];
	}
	
	

	@Override
	public ProcedureInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
		return new ProcedureInfo[0];
	}


	@Override
	public ProcedureParameter[] getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
		return new ProcedureParameter[0];
	}

	
	
	@Override
	public DataStatement prepare(SqlCommand cmd) throws Exception {
		// Builds the statement from properties and the command alone; no session is needed to
		// prepare.
		return new RedisStatement(properties, cmd);
	}


	@Override
	public ResultDescription describe(DataStatement stmt) throws Exception {
		return null;
	}
	
	
	@Override
	public QueryResult evaluate(SqlCommand cmd) throws Exception {
		return evaluateStatement(new RedisStatement(properties, cmd));
	}
	

	@Override
	public QueryResult evaluateStatement(DataStatement stmt) throws Exception {
		// Evaluation runs on a new connection of kind QueryEvaluation from the factory, given this
		// connection's properties; the Redis session is not touched.
		DataConnection connection = (DataConnection)ConnectionFactory.instance.create(ConnectionKind.QueryEvaluation);
		
		connection.setProperties(properties);
				
		return connection.evaluateStatement(stmt);
	}
	
	
	@Override
	public QueryResult evaluateCommand(SqlCommand cmd) throws Exception {
		DataConnection connection = (DataConnection)ConnectionFactory.instance.create(ConnectionKind.QueryEvaluation);
		
		connection.setProperties(properties);
				
		return connection.evaluateCommand(cmd);
	}

	

	@Override
	public RowReader executeQuery(DataStatement stmt, ExecutionContext context, int pageSize) throws Exception {
		SqlCommand cmd = stmt.getCommand();
		
		// Bulk operations are rejected with code 393220 before any session work is done.
		if (MetadataHelper.isBulkOperation(cmd.getQuery().getTable())) {
			throw Errors.create(new ErrorInfo.Builder()
					.category(ErrorCategory.SQL)
					.code(393220)
					.message("The bulk operations '{0}' isn't supported.", new Object[] { cmd.getQuery().getText() })
					.build());			
		}
	    

	    // The statement timeout, in seconds, is written as milliseconds into the shared session
	    // settings, so it also applies to later executeCommand and fetchRows calls; 30 becomes
	    // 30000, and 0 or less leaves the configured value.
	    int timeout = stmt.getQueryTimeout();
	    if (timeout > 0)
	    	getSession().getSettings().queryTimeout = timeout * 1000;
	    
	    boolean defineTable = false;
	    TableInfo tableInfo = null; 
	    String tableName = cmd.getQuery().getTable().getName();
	    
	    RedisSession connection = getSession();
	    RedisSettings settings = connection.getSettings();
	    
	    

	    // Lookup failures are swallowed and leave tableInfo null, so the query goes on without a
	    // schema key pattern.
	    if (!MetadataHelper.skipsSchemaLookup(cmd, (DriverProperties)properties)) {
	        try {
	            tableInfo = MetadataHelper.findTable(properties, "CData", "Redis", tableName, false, false);
	        }catch(Exception e) { }

	        if (tableInfo != null) {	            
                String keypattern = tableInfo.getProperty("other:keypattern");
	            
	            if (!Utils.isNullOrEmpty(keypattern)) {
	                // Defined tables are looked up by the upper-cased name, and a schema pattern
	                // that differs from the configured one aborts the query.
	                if (connection.getSettings().definedTables.containsKey(tableName.toUpperCase())) {
	                    TableDefinition td = connection.getSettings().definedTables.get(tableName.toUpperCase());
	                    if (!keypattern.equals(td.keyPattern)) {
	                        throw Errors.create(new ErrorInfo.Builder().message("The Table '{0}' has conflicting key patterns '{1}' and '{2}' between schema files and Defined Tables.", 
	                            new Object[] { tableName, keypattern, td.keyPattern })
	                            .build());
	                    }
	                        
	                } else {
	                    // schema-file tables are registered only for the duration of this query
	                    defineTable = true;
	                    connection.getSettings().definedTables.put(tableName.toUpperCase(), new TableDefinition(tableName, keypattern));
	                }
	            } 
	        }
	    }

	    
	    
	    try
	    {
	    	// The reader is chosen by parallelMode; both get the same session, table context,
	    	// query, context and properties.
	    	TableContext table = new TableContext(properties.findTable(null, null, tableName));
			
			if (settings.parallelMode)	        	
		    	return new ParallelTableReader(connection, table, cmd.getQuery(), context, properties).execute();
			
			return new TableReader(connection, table, cmd.getQuery(), context, properties).execute();
	    }finally {	    	
	    	// Runs whether execute returns or throws, so the temporary definition does not persist
	    	// into later queries or getTables results.
	    	if (defineTable) {
	            connection.getSettings().definedTables.remove(tableName.toUpperCase());
	    	}
	    }
	}
	
	
	/**
	 * Sends without reading responses, and with -1L meaning no deadline: a single-node setup sends
	 * to the default node, a cluster sends to each named node, and master-slave sends only to
	 * Master-1. Any other setup sends nothing.
	 */
	private void sendToAllNodes(String command, RedisSession connection) throws ProcessingException {
		ServerType serverType = connection.getServerType();
		if (connection.usesSingleNode()) {
			RedisNode node = connection.getDefaultNode();
			new RedisRequest(new RedisCommand(-1L, command, connection.getSettings()), node).send();
		} else if (serverType == ServerType.Cluster) {
			String[] nodeNames = connection.getNodeNames();
			for (int i = 0; i < nodeNames.length; i++) {
				RedisNode node = connection.getNode(nodeNames[i]);
				new RedisRequest(new RedisCommand(-1L, command, connection.getSettings()), node).send();
			}
		} else if (connection.isMasterSlave()) {
			RedisNode node = connection.getNode("Master-1");
			new RedisRequest(new RedisCommand(-1L, command, connection.getSettings()), node).send();
		}
	}
	
	
	public ArrayList<Object> executeCommand(String command) throws Exception {
	    RedisSession connection = getSession();
		
	    // queryTimeout is held in milliseconds, so with 5000 the deadline is now plus 5000; -1
	    // means no deadline.
	    long deadline = -1;
	    if (connection.getSettings().queryTimeout > 0)
	    	deadline = System.currentTimeMillis() + connection.getSettings().queryTimeout;
	    
	    // Any command text that contains FLUSHDB goes whole to sendToAllNodes and returns an empty
	    // list, and it is not split on semicolons.
	    if (command.contains("FLUSHDB"))
		{	
			sendToAllNodes(command, connection);
			return new ArrayList<Object>();
		}	    

	    ArrayList<Object> rows = new ArrayList<Object>();
		List<RedisRequest> reexec = new ArrayList<RedisRequest> ();
		
		// Each semicolon-separated part is sent in turn to the default node, and its response rows
		// are appended.
		String[] cmds = Utils.split(command, true, ";" );
		for (int i = 0; i < cmds.length; i++) {
			RedisCommand packet = new RedisCommand(deadline, cmds[i], connection.getSettings());
			
			RedisRequest request = new RedisRequest(packet, connection.getDefaultNode());
			RequestEncoder encoder = request.send();
			
			try {			
				rows.addAll(request.readResponse(encoder));
			} catch(ProcessingException exception) {
				// a redirected command is re-sent to the node named in the error
				if (RedirectHelper.getRedirect(exception) != null)
				{
					RedisNode server = connection.getNodeForAddress(RedirectHelper.getRedirectAddress(exception));
					
					// A fresh packet with the same deadline is built for the redirected node.
					packet = new RedisCommand(deadline, cmds[i], connection.getSettings());
					
					reexec.add(new RedisRequest(packet, server));
				
				} else
					throw exception;
			}
		} 
		
		// Redirected commands run only after all others, so their rows come last: for A;B;C with B
		// redirected, the order is A, C, B. Errors here are not caught.
		for (int i = 0; i < reexec.size(); i++) {
			RedisRequest request = reexec.get(i);
			rows.addAll(request.readResponse(request.send()));
		}		

		return rows;

	}
	
	

	/**
	 * Reads up to maxRows keys from the reader column and sends each key string as a command. rows
	 * and errors grow in step, one entry each per key. The result is true if at least one key was
	 * read.
	 */
	public boolean fetchRows(KeyReader reader, int columnIndex, int maxRows, ArrayList<ArrayList<Object>> rows, ArrayList<String> errors) throws Exception {
			
		RedisSession connection = getSession();
		
	    long deadline = -1;
	    if (connection.getSettings().queryTimeout > 0)
	    	deadline = System.currentTimeMillis() + connection.getSettings().queryTimeout;


		int i = 0;

		boolean hasNext = false;
		List<String> keys = new ArrayList<String> ();
		
		// maxRows is checked before reader.next(), so reaching the limit consumes no extra row;
		// with maxRows 0 nothing is read and false is returned.
		for (i = 0; i < maxRows && reader.next(); i++)
		{
			String key = null;
			hasNext = true;
			
			try {
				key = reader.getString(columnIndex);
			} catch(Exception exception) {
				// Any failure reading the key column aborts the whole fetch instead of being
				// recorded per row.
				throw Errors.wrap(exception);
			}			
		
			keys.add(key);
		}
		
		List<RedisRequest> reexec = new ArrayList<RedisRequest>();		
		
		for (i = 0; i < keys.size(); i++)
		{
			RedisRequest request = new RedisRequest(new RedisCommand(deadline, keys.get(i), connection.getSettings()), connection.getDefaultNode());
			
			RequestEncoder encoder = request.send();
			
			try {
				rows.add(request.readResponse(encoder));
				errors.add(null);
			} catch(ProcessingException exception) {
				// a redirected command is re-sent to the node named in the error
				if (RedirectHelper.getRedirect(exception) != null)
				{
					RedisNode server = connection.getNodeForAddress(RedirectHelper.getRedirectAddress(exception));
					
					reexec.add(new RedisRequest(new RedisCommand(deadline, keys.get(i), connection.getSettings()), server));
				}
				else
				{
					// A failed key that was not redirected gets a null row paired with its
					// message, and the remaining keys still run.
					rows.add(null);
					errors.add(Utils.getMessage(exception));
				}
			}
		}		
		
		// Redirected keys are re-sent last, so for keys k1, k2, k3 with k2 redirected the rows
		// come out as k1, k3, k2.
		for (i = 0; i < reexec.size(); i++) {
			RedisRequest request = reexec.get(i);
			rows.add(request.readResponse(request.send()));
			errors.add(null);
		}
		
		return hasNext;

	}
	


	@Override
	public void testConnection() throws Exception {
	    try{
	        // The single command returns one reply, which is cast to String; an empty reply list
	        // throws and is caught below.
	        String result = (String) executeCommand("info server;").get(0);
	        
	        String version = null;
	        
	        if(!Utils.isNullOrEmpty(result)) {
	        	  // The reply is scanned line by line for the first line that starts with
	        	  // redis_version, and that whole line is logged at verbosity 3.
	        	  String[] lines = result.split("\r\n");
	        	  for (String line : lines) {
	        	    if (line.startsWith("redis_version")) {
	        	      version = line;
	        	      break;
	        	    }
	        	  }
	        }
	        
	        if(!Utils.isNullOrEmpty(version)) {
	           	this.logMessage(3,"Connection tested successfully, " + version);
	        }else {
	            throw new Exception("Check version failed.");
	        }
	    }catch(Exception e){
	        // Every failure, including the missing-version case above, is rethrown with the same
	        // prefix and its original message.
	        throw new Exception("Test connection failed, error: " + Utils.getMessage(e));
	    }
	}
	
	

	@Override
	public void open() throws Exception {
		// Connects eagerly; later calls reuse the session while it stays connected.
		getSession();
	}
	

	@Override
	public void close() throws Exception {
		if (session != null) {
			session.close();
			// Clearing the field makes the next getSession build a new session from freshly read
			// properties.
			session = null;
		}
	}
	
	
	@Override
	public ErrorRecovery getErrorRecovery() throws Exception {
		return null;
	}


	@Override
	public void cancel(DataStatement stmt) throws Exception {

	}


	@Override
	public void executeUpdate(DataStatement stmt, UpdateListener listener) throws Exception {
		getSession(); // reconnects a dropped session, as a read does
		// The executor is replaced on every reconnect, so this goes to the batch bound to the
		// current session.
		executor.executeUpdate(stmt, listener);		
	}


	@Override
	public void executeUpdateInContext(DataStatement stmt, UpdateListener listener, ExecutionContext context) throws Exception {
		getSession();
		executor.executeUpdateInContext(stmt, listener, context);
		
	}


	@Override
	public void executeBatch() throws Exception {
		// The batch methods call the executor directly, without getSession, so they rely on an
		// earlier update having created it.
		executor.executeBatch();
	}


	@Override
	public int[] getBatchResults() throws Exception {
		return executor.getBatchResults();
	}


	@Override
	public int getUpdateCount(int index) {
		return executor.getUpdateCount(index);
	}


	@Override
	public Exception getBatchError(int index) {
		return executor.getBatchError(index);
	}


	@Override
	public int getBatchSize() {
		return executor.getBatchSize();
	}


	/**
	 * Builds the session once, and on each call reconnects it if it is not connected. Close runs
	 * before connect so that partial state is cleared. The session object is kept even when
	 * connect fails, so the next call retries with the same settings.
	 */
	RedisSession getSession() throws Exception {
		if (session == null)
			session = new RedisSession (properties, buildSettings());
		
		if (!session.isConnected()) {
			try
			{
				session.close();
				session.connect();
				// A new executor is tied to each fresh connection, which drops any batch state
				// held by the previous one.
				createExecutor(session);
			}catch(Exception exception)
			{
				try {
					session.close();
				} catch(Exception ex) { }
				
				throw exception;
			}
		}
		
		return session;
	}
	
	
	private RedisSettings buildSettings()  throws ProcessingException {
		RedisSettings settings = new RedisSettings();
		
		settings.server = properties.get("server");
		// A missing or unparsable port value falls back to 6379, as the other numeric settings
		// fall back to their own defaults.
		settings.port = Utils.toInt(properties.get("port"), 6379);
		settings.user = properties.get("user");
		settings.password = properties.get("password");
		settings.authScheme = properties.get("authscheme");
		// With Authscheme Password, an empty or missing password fails before any session exists.
		if (Utils.matches("PASSWORD", settings.authScheme) && Utils.isNullOrEmpty(settings.password))
			throw Errors.create(new ErrorInfo("The connection property 'Password' is required if the connection property 'Authscheme' set as Password"));
				
		settings.logFile = properties.get("Logfile");
		settings.verbosity = Utils.toInt(properties.get("Verbosity"), 0);
		settings.maxLogFileSize = properties.get("maxlogfilesize");
			
		settings.logicalDatabase = Utils.toInt(properties.get("logicaldatabase"), 0);
		settings.rowScanDepth = Utils.toInt(properties.get("RowScanDepth"), 50);
		settings.tableScanDepth = Utils.toInt(properties.get("tablescandepth"), -1);
		
		settings.defaultColumnSize = Utils.toInt(properties.get("defaultcolumnsize"), 2000);
	
		String tablepattern = properties.get("tablepattern");
		settings.patternSeparator = properties.get("patternseparator");
		// An empty separator falls back to ":".
		if (Utils.isNullOrEmpty(settings.patternSeparator))
			settings.patternSeparator = ":";
		
		if (Utils.isNullOrEmpty(tablepattern)) {
			settings.hasTablePattern = false;
			// Without tablepattern a single pattern of separator-joined wildcards is used, "*:*"
			// with the default separator; otherwise the comma-separated list is used as given.
			settings.tablePatterns = new String[] { "*" + settings.patternSeparator + "*" };
		} else {	
			settings.hasTablePattern = true;
			settings.tablePatterns = Utils.split(tablepattern, true, ",");
		}
		
		String dt = properties.get("DefineTables");
		if (!Utils.isNullOrEmpty(dt)) {
			// DefineTables holds comma-separated name=pattern entries; for "Users=user:*" the name
			// is Users and the pattern is user:*. An entry that does not split into exactly two
			// parts is skipped.
			String[] v = Utils.split(dt, true, ",");
			for (int i = 0; i < v.length; i++) {
				String[] cf = Utils.splitFirst(v[i], "=");
				if (cf.length == 2)
					settings.definedTables.put(Utils.normalizeKey(cf[0]), new TableDefinition(cf[0], cf[1]));
			}	
		}
		
		// Each schema file named by a format contributes its first item that has a key pattern,
		// under that item's title. It is added after DefineTables, so an equal normalized name
		// replaces the configured entry. Any exception is swallowed and leaves the earlier
		// definitions in place.
		try {
			SchemaCache scache = new SchemaCache((DriverProperties)properties, null);
			List<SchemaItem> formatInfos = scache.getFormats();
			for (int i = 0; i < formatInfos.size(); i++) {
				String key = null;
				String table = null;
				
				SchemaItem format = formatInfos.get(i);
				String file = format.getAttribute("rsb:filename");				
				if (!Utils.isNullOrEmpty(file)) {
					
					List<SchemaItem> tf = scache.getItems(scache.open(file));
					if (tf != null) {
						for (int k = 0; k < tf.size(); k++) {
							SchemaItem t = tf.get(k);
							String tmpkey = t.getAttribute("other:keypattern");
							if (!Utils.isNullOrEmpty(tmpkey)) {
								key = tmpkey;
								table = t.getAttribute("info:title");
								break;
							}
						}
							
						if (!Utils.isNullOrEmpty(key))
							settings.definedTables.put(Utils.normalizeKey(table), new TableDefinition(table, key));					
					}	
				}
			}
				
		}catch(Exception e){ }
		
		
		String it = properties.get("ignoretypeerrors");
		if (!Utils.isNullOrEmpty(it))
		{
			// Each comma-separated type name is parsed into the array; a "*" anywhere swaps in an
			// empty array and stops, so "int,*" yields length 0.
			String[] dts = Utils.splitOnChar(it, ',');
			settings.ignoreTypeErrors =  new int[dts.length];
			for (int i = 0; i < dts.length; i++)
			{
				String dt1 = dts[i];
				if (dt1.equals("*"))
				{
					settings.ignoreTypeErrors = new int[0];
					break;
				}
				settings.ignoreTypeErrors[i] = DataTypes.parseType(dt1);
			}
		}
		
		settings.ignoreTypes = properties.get("ignoretypes");
		
		settings.firewallAutoDetect = Utils.toBoolean(properties.get("FirewallAutoDetect"), false);
		settings.firewallType = properties.get("FirewallType");
		settings.firewallServer = properties.get("FirewallServer");
		settings.firewallPort = Utils.toInt(properties.get("FirewallPort"), 0);
		settings.firewallUser = properties.get("FirewallUser");
		settings.firewallPassword = properties.get("FirewallPassword");
		
		settings.useSSL = Utils.toBoolean(properties.get("UseSSL"), false);
		settings.sslServerCert = properties.get("SSLServerCert");
		settings.sslClientCert = properties.get("SSLClientCert");
		settings.sslClientCertSubject = properties.get("SSLClientCertSubject");
		settings.sslClientCertPassword = properties.get("SSLClientCertPassword");
		settings.sslClientCertType = Utils.parseCertStoreType(properties.get("SSLClientCertType"));
		settings.sslEnabledProtocols = properties.get("SSLEnabledProtocols");
		
		settings.parallelMode = Utils.toBoolean(properties.get("ParallelMode"), false);
		settings.maxPageSize = Utils.toInt(properties.get("MaxPageSize"), 5);
		settings.useIScan = Utils.toBoolean(properties.get("UseIScan"), false);
		settings.useGetShardCount = Utils.toBoolean(properties.get("UseGetShardCount"), false);
		
		settings.useSSH = Utils.toBoolean(properties.get("UseSSH"), false);
		settings.sshAuthMode = properties.get("SSHAuthMode");
		settings.sshUser = properties.get("SSHUser");
		settings.sshPassword = properties.get("SSHPassword");
		settings.sshServer = properties.get("SSHServer");
		settings.sshPort = Utils.toInt(properties.get("SSHPort"), 22);
		settings.sshServerFingerprint = properties.get("SSHServerFingerPrint");
		settings.sshClientCert = properties.get("SSHClientCert");
		settings.sshClientCertType = Utils.parseCertStoreType(properties.get("SSHClientCertType"));
		settings.sshClientCertSubject = properties.get("SSHClientCertSubject");
		settings.sshClientCertPassword = properties.get("SSHClientCertPassword");
		
		// querytimeout is given in seconds and stored in milliseconds: 10 becomes 10000, while the
		// default -1 and a value of 0 stay as they are.
		settings.queryTimeout = Utils.toInt(properties.get("querytimeout"), -1);
		if (settings.queryTimeout > 0)
			settings.queryTimeout *= 1000;
		
		// Timeout keeps its raw value with a default of 60 and is not converted like querytimeout.
		settings.timeout = Utils.toInt(properties.get("Timeout"), 60);
		
		settings.enableSelect = Utils.toBoolean(properties.get("enableselect"), true);
		// RESP3 is used only when ProtocolVersion matches RESP3; any other value, or none, leaves
		// it off.
		settings.useResp3 = Utils.matches("RESP3", properties.get("ProtocolVersion"));
		
		
		settings.replicaSet = Utils.orDefault(properties.get("ReplicaSet"), null); 
	 	settings.readerEndpoints = Utils.orDefault(properties.get("ReaderEndpoints"), null);
		
		settings.sentinelServers = properties.get("SentinelServers");
		settings.sentinelMasterName = properties.get("SentinelMasterName");
		settings.sentinelUser = properties.get("SentinelUser");
		settings.sentinelPassword = properties.get("SentinelPassword");
		settings.sentinelAuthScheme = properties.get("SentinelAuthScheme");
		settings.sentinelReadFromReplicas = Utils.toBoolean(properties.get("SentinelReadFromReplicas"), false);
		// Resolved last because the inference reads sentinelServers and readerEndpoints, which are
		// set just above.
		settings.serverType = resolveServerType(settings);
	    		
		return settings;
	}
	
	/**
	 * An explicit MasterSlave, Cluster or Sentinel wins, and any other non-empty value except
	 * Standalone is an error. Without one of these, the mode is inferred in order: Sentinel, then
	 * Cluster, then MasterSlave, then Standalone. With ServerType empty and only ReaderEndpoints
	 * set, the result is MasterSlave with a warning.
	 */
	private ServerType resolveServerType(RedisSettings settings) throws ProcessingException {
		String serverTypeValue = properties.get("ServerType");
		if (Utils.matches("MasterSlave", serverTypeValue))
			return ServerType.MasterSlave;
		if (Utils.matches("Cluster", serverTypeValue))
			return ServerType.Cluster;
		if (Utils.matches("Sentinel", serverTypeValue))
			return ServerType.Sentinel;
		if (!Utils.isNullOrEmpty(serverTypeValue) && !Utils.matches("Standalone", serverTypeValue)) {
			throw Errors.create(new ErrorInfo(Utils.format(
				"Invalid ServerType value '{0}'. Use Standalone, MasterSlave, Cluster, or Sentinel.",
				serverTypeValue)));
		}

		// without an explicit ServerType the mode is inferred from older properties
		boolean legacyCluster = Utils.toBoolean(properties.get("enablecluster"), false);
		if (!Utils.isNullOrEmpty(settings.sentinelServers)) {
			if (legacyCluster)
				throw Errors.create(new ErrorInfo("SentinelServers and EnableCluster cannot both be set. Choose one connection mode."));
			warnServerType("SentinelServers", "Sentinel");
			return ServerType.Sentinel;
		}
		if (legacyCluster) {
			warnServerType("enablecluster", "Cluster");
			return ServerType.Cluster;
		}
		if (!Utils.isNullOrEmpty(settings.readerEndpoints)) {
			warnServerType("ReaderEndpoints", "MasterSlave");
			return ServerType.MasterSlave;
		}

		return ServerType.Standalone;
	}

	private void warnServerType(String property, String value) throws ProcessingException {
		// Logged at verbosity 1 so that a mode taken from older properties is visible.
		logMessage(1, Utils.formatArgs(
			"ServerType is set to Standalone, but '{0}' is configured. Using ServerType={1} for backward compatibility. Please set ServerType={1} explicitly.",
			new String[] { property, value }));
	}


	private void logMessage(int verbosity, String message) throws ProcessingException {
		// Messages are dropped when properties is not a DriverProperties, since only that type
		// supplies a logger.
		if (properties instanceof DriverProperties)
			((DriverProperties)properties).getLogger().log(verbosity, LogCategories.GENERAL, message);
	}
	

	private void createExecutor(RedisSession connection) throws Exception {
		executor = new RedisBatch(connection, properties);
	}

	
@Override
	    public void onError(Exception ex){
	    
	    
	    }


@Override
	    public boolean recover(Exception ex) {	        
	        // A connected master-slave session counts as recovered. A disconnected session is
	        // closed and reconnected, and the result reports whether connect succeeded. A
	        // connected session of any other type returns false.
	        if (session.isMasterSlave() && session.isConnected())
	        	return true;

	        if (!session.isConnected()) {
	            session.close();
		        try {
		            session.connect();
		        }catch(Exception exception) {
		            return false;
		        }

		        return true;
	        }
	
	        return false;
	    }



}
