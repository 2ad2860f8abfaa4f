/*
 * Keeps a blacklist of player records in YAML files under the data folder (data/user.yml, plus a
 * data/uuid.yml that is created, reloaded and saved the same way) through BungeeCord's
 * ConfigurationProvider. Records in user.yml are sections keyed by username, holding Username,
 * Uuid, Address (a list) and Reason. initializeUserdata mirrors these into four parallel in-memory
 * lists, which the lookup methods search and the create and clear methods keep in step with the
 * file before saving it. createUserdata must run before any get, reload or save of user.yml,
 * because it sets the file and cached configuration they use. Each callback overload checks its
 * arguments, then runs the matching synchronized method in a task from TaskUtils and hands the
 * result to the consumer.
 */
package cord.chronantivpn.hu.createconf;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;

public class CreateUserdata {
  //Class
  private final ConfigurationProvider confProvider;
  /**
   * Root folder that both data files are resolved against.
   */
  private final File datafolder;
  /**
   * Runs the callback overloads' work in tasks.
   */
  private final TaskUtils taskUtils;
  //Lists
  private final List<String> usernames;
  /**
   * The four lists are parallel: index i of each belongs to one record, and every add, set and
   * remove below touches all four at the same index.
   */
  private final List<String> uuids;
  /**
   * Each element is one record's full address list, not a single address.
   */
  private final List<List<String>> addresses;
  private final List<String> reasons;
  //User
  private Configuration confUser;
  /**
   * Null until createUserdata sets it; the configuration held here is what lookups read and saves
   * write, and it is only replaced by reloadUserdata.
   */
  private File fileUser;
  //Uuid
  private Configuration confUuid;
  /**
   * Set by createUuiddata and used only by the reload and save methods for uuid.yml.
   */
  private File fileUuid;

  /**
   * The three fields are assigned inside the condition, and short-circuiting stops at the first
   * null, so a null main skips every assignment.
   */
  public CreateUserdata(final Main main) {
    //Checking main, class and folder
    if (main == null || 
        (this.confProvider = main.CONF_PROVIDER) == null ||
        (this.datafolder = main.DATA_FOLDER) == null || 
        (this.taskUtils = main.getTaskUtils()) == null
    ) {
      // Shutdown runs before the exception, so a failed load also stops the plugin instead of only
      // failing this constructor.
      ShutdownUtils.shutdown();
      throw new NullPointerException("CreateUserdata class failed to load!");
    }
    //Create a lists
    this.usernames = Collections.synchronizedList(new ArrayList<>());
    // The synchronized wrappers cover single calls only; steps that span several lists rely on the
    // synchronized methods of this class.
    this.uuids = Collections.synchronizedList(new ArrayList<>());
    this.addresses = Collections.synchronizedList(new ArrayList<>());
    this.reasons = Collections.synchronizedList(new ArrayList<>());
  }

  /**
   * Returns true if the file already exists or was created; any failure is reported through
   * sendError, which also shuts down.
   */
  private boolean createNewFile(final File file) {
    File filePath = file.getParentFile();
    String fileAllPath = file.getPath();
    //Create parent directory of new file
    if (!filePath.exists()) {
      if (!filePath.mkdirs()) {
        sendError(new StringBuilder("&cError! &eFailed to create folder: &5").append(fileAllPath).toString(), null);
        return false;
      }
      ConsoleUtils.sendInfo(new StringBuilder("&3Info! &fCreated folder: &b").append(fileAllPath).toString());
    }
    //Create file
    if (!file.exists()) {
      try {
        if (file.createNewFile()) {
          ConsoleUtils.sendInfo(new StringBuilder("&3Info! &fCreated file: &b").append(fileAllPath).toString());
          return true;
        } else {
          sendError(new StringBuilder("&cError! &eFailed to create file: &5").append(fileAllPath).toString(), null);
        }
      } catch (IOException ex) {
        sendError(new StringBuilder("&cError! &eFailed to create the userdata file: &5").append(fileAllPath).toString(), ex);
      }
      return false;
    }
    // An existing file is left untouched, so stored data survives restarts.
    return true;
  }

  /**
   * Rebuilds the lists from the cached user.yml configuration rather than from disk, so a reload
   * should come first if the file changed.
   */
  public synchronized void initializeUserdata() {
    //Clear lists
    if (!this.usernames.isEmpty() && !this.uuids.isEmpty() && !this.addresses.isEmpty() && !this.reasons.isEmpty()) {
      this.usernames.clear();
      this.uuids.clear();
      this.addresses.clear();
      this.reasons.clear();
    }
    // Null here means user.yml is missing, which getConf has already reported.
    Configuration conf = getUserdata();
    if (conf == null) {
      return;
    }
    //Adding user and blacklisted datas to the list
    for (String userdata : conf.getKeys()) {
      Configuration section = getSection(conf, userdata);
      if (section == null) {
        continue;
      }
      String username = getText(section, "Username");
      String uuid = getText(section, "Uuid");
      List<String> address = getTextList(section, "Address");
      String reason = getText(section, "Reason");
      // Address is never null here, because getTextList returns an empty list for a missing key,
      // so a record with no Address entry is still loaded with no addresses.
      if (username != null && uuid != null && address != null && reason != null) {
        this.usernames.add(username);
        this.uuids.add(uuid);
        this.addresses.add(address);
        this.reasons.add(reason);
      }
    }
  }

  /**
   * These getters hand out the shared lists themselves, so a caller's changes alter the stored
   * state directly.
   */
  public List<String> getUsernames() {
    return this.usernames;
  }

  public List<String> getUuids() {
    return this.uuids;
  }

  public List<List<String>> getAddresses() {
    return this.addresses;
  }

  public List<String> getReasons() {
    return this.reasons;
  }

  //Create user.yml
  public boolean createUserdata() {
    // The file field is assigned even when creation fails, so later reloads and saves still point
    // at this path.
    if (!createNewFile(this.fileUser = new File(this.datafolder, "data/user.yml"))) {
      return false;
    }
    // loadConf only logs a failed read, so this returns false without shutting down.
    Configuration conf = loadConf(this.fileUser);
    if (conf == null) {
      return false;
    }
    this.confUser = conf;
    return true;
  }

  //Create uuid.yml
  public boolean createUuiddata() {
    if (!createNewFile(this.fileUuid = new File(this.datafolder, "data/uuid.yml"))) {
      return false;
    }
    Configuration conf = loadConf(this.fileUuid);
    if (conf == null) {
      return false;
    }
    this.confUuid = conf;
    return true;
  }

  //Reload user.yml
  public boolean reloadUserdata() {
    Configuration conf = loadConf(this.fileUser);
    if (conf == null) {
      return false;
    }
    this.confUser = conf;
    return true;
  }

  //Reload uuid.yml
  public boolean reloadUuiddata() {
    Configuration conf = loadConf(this.fileUuid);
    if (conf == null) {
      return false;
    }
    this.confUuid = conf;
    return true;
  }

  //Save user.yml
  public boolean saveUserdata() {
    return saveFile(this.confUser, this.fileUser);
  }

  //Save uuid.yml
  public boolean saveUuiddata() {
    return saveFile(this.confUuid, this.fileUuid);
  }

  //Save the given userdata file
  public boolean saveFile(final Configuration conf, final File file) {
    try {
      this.confProvider.save(conf, file);
      return true;
    } catch (IOException ex) {
      sendError(new StringBuilder("&cError! &eThe userdata file cannot be saved: &5").append(file.getPath()).toString(), ex);
      return false;
    }
  }

  //Get user.yml
  public Configuration getUserdata() {
    return getConf(this.confUser, this.fileUser);
  }

  //Get uuid.yml
  public Configuration getUuiddata() {
    return getConf(this.confUuid, this.fileUuid);
  }

  /**
   * Returns the cached configuration without re-reading it; the file check only catches a file
   * removed since loading.
   */
  public Configuration getConf(final Configuration conf, final File file) {
    if (!file.exists()) {
      sendError(new StringBuilder("&cError! &eFile does not exist: &5").append(file.getPath()).toString(), null);
      return null;
    }
    return conf;
  }

  /**
   * Unlike the other error paths, this one logs and prints the trace but does not call shutdown.
   */
  public Configuration loadConf(final File file) {
    try {
      return this.confProvider.load(file);
    } catch (IOException ex) {
      ConsoleUtils.sendError(new StringBuilder("&cError! &eThe userdata file cannot be loaded: &5").append(file.getPath()).toString());
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * An absent key returns null silently; a key holding the wrong type is reported through
   * sendError, which shuts down, and also returns null.
   */
  private <Value> Value getValue(final Configuration section, final String text, final String error, final Class<Value> clazz) {
    if (!section.contains(text)) {
      return null;
    }
    Object value = section.get(text);
    if (!clazz.isInstance(value)) {
      sendError(error, null);
      return null;
    }
    return clazz.cast(value);
  }

  private <Element> List<Element> filterList(final List<?> list, final Class<Element> element) {
    if (list == null || list.isEmpty()) {
      return new ArrayList<>();
    }
    List<Element> elementList = list.stream()
      .filter(element::isInstance)
      .map(element::cast)
      .collect(Collectors.toList());
    if (elementList == null || elementList.isEmpty()) {
      return new ArrayList<>();
    }
    return elementList;
  }

  public Configuration getSection(final Configuration section, final String sectionName) {
    String error = new StringBuilder("&cError! &eSection &6'").append(sectionName).append("' &eis not a section!").toString();
    return getValue(section, sectionName, error, Configuration.class);
  }

  public String getText(final Configuration section, final String text) {
    String error = new StringBuilder("&cError! &eText &6'").append(text).append("' &eis not a text!").toString();
    return getValue(section, text, error, String.class);
  }

  public List<String> getTextList(final Configuration section, final String text) {
    String error = new StringBuilder("&cError! &eText list &6'").append(text).append("' &eis not a text list!").toString();
    // The raw List.class lets any YAML list through, and filterList then keeps only its strings.
    return filterList(getValue(section, text, error, List.class), String.class);
  }

  public synchronized String[] getUserdata(final String identifier) {
    String username = null, uuid = null, reason = null;
    List<String> address = null;
    if (this.usernames.contains(identifier)) {
      int usernameIndex = this.usernames.indexOf(identifier);
      if (usernameIndex >= 0) {
        username = this.usernames.get(usernameIndex);
        uuid = this.uuids.get(usernameIndex);
        address = this.addresses.get(usernameIndex);
        reason = this.reasons.get(usernameIndex);
      }
    }
    // A uuid match is checked second and overwrites a username match, so if the identifier is one
    // record's username and another's uuid, the uuid record wins.
    if (this.uuids.contains(identifier)) {
      int uuidIndex = this.uuids.indexOf(identifier);
      if (uuidIndex >= 0) {
        username = this.usernames.get(uuidIndex);
        uuid = this.uuids.get(uuidIndex);
        address = this.addresses.get(uuidIndex);
        reason = this.reasons.get(uuidIndex);
      }
    }
    if (username == null || uuid == null || address == null || reason == null) {
      return new String[] {"false"};
    }
    return new String[] {"true", username, uuid, String.join(", ", address), reason};
  }

  /**
   * A null identifier returns false and the consumer is never called.
   */
  public boolean getUserdata(final String identifier, final Consumer<String[]> consumer) {
    if (identifier == null) {
      return false;
    }
    this.taskUtils.runTaskAsynchronously(() -> consumer.accept(getUserdata(identifier)));
    return true;
  }

  /**
   * Tries username, then uuid, then address, and stops at the first that yields a reason; the
   * address step matches a record whose list contains the address.
   */
  public synchronized String[] getReason(final String username, final String uuid, final String address) {
    String reason = null;
    if (reason == null) {
      reason = this.usernames.stream()
        .filter( filterUsername -> filterUsername.equals(username))
        .findFirst()
        .map( filterUsername -> this.reasons.get(this.usernames.indexOf(filterUsername)))
        .orElse(null);
    }
    if (reason == null) {
      reason = this.uuids.stream()
        .filter( filterUuid -> filterUuid.equals(uuid))
        .findFirst()
        .map( filterUuid -> this.reasons.get(this.uuids.indexOf(filterUuid)))
        .orElse(null);
    }
    if (reason == null) {
      reason = this.addresses.stream() 
        .filter( filterAddress -> filterAddress.contains(address))
        .findFirst()
        .map( filterAddress -> this.reasons.get(this.addresses.indexOf(filterAddress)))
        .orElse(null);
    }
    if (reason == null) {
      // The second element is always filled, with the configured no-reason text when nothing
      // matched.
      return new String[] {"false", CacheConf.NO_REASON};
    }
    return new String[] {"true", reason};
  }

  /**
   * Any null argument returns false without scheduling.
   */
  public boolean getReason(final String username, final String uuid, final String address, final Consumer<String[]> consumer) {
    if (username == null || uuid == null || address == null) {
      return false;
    }
    this.taskUtils.runTaskAsynchronously(() -> consumer.accept(getReason(username, uuid, address)));
    return true;
  }

  /**
   * Builds a colour-coded list with the Minecraft section-sign codes, e.g. ["a", "b"] gives
   * "§3a§f, §3b§f.".
   */
  public synchronized String getBlacklist() {
    if (this.usernames.isEmpty()) {
      return CacheConf.NO_ONE_IS_ON_THE_BLACKLIST;
    }
    return new StringBuilder("\u00a73").append(String.join("\u00a7f, \u00a73", this.usernames)).append("\u00a7f.").toString();
  }

  public void getBlacklist(final Consumer<String> consumer) {
    this.taskUtils.runTaskAsynchronously(() -> consumer.accept(getBlacklist()));
  }

  /**
   * A true flag writes the given values; a false flag writes null to all four keys.
   */
  private void setSectionValues(final Configuration section, final String username, final String uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
    section.set("Username", checkCreateAndClear ? username : null);
    section.set("Uuid", checkCreateAndClear ? uuid : null);
    section.set("Address", checkCreateAndClear ? address : null);
    section.set("Reason", checkCreateAndClear ? reason : null);
  }

  /**
   * When clearing, the username's entire entry is set to null in the parent configuration.
   */
  private void clearSectionValues(final Configuration conf, final String username, final String uuid, final boolean checkCreateAndClear) {
    if (checkCreateAndClear) {
      return;
    }
    conf.set(username, null);
  }

  /**
   * An existing username is overwritten or removed at the same index in all four lists; an unknown
   * username is appended only when creating, so clearing an unknown name changes nothing.
   */
  private void userdataCreateAndClearList(final String username, final String uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
    if (this.usernames.contains(username)) {
      int usernameIndex = this.usernames.indexOf(username);
      if (checkCreateAndClear) {
        this.usernames.set(usernameIndex, username);
        this.uuids.set(usernameIndex, uuid);
        this.addresses.set(usernameIndex, address);
        this.reasons.set(usernameIndex, reason);
      }else {
        this.usernames.remove(usernameIndex);
        this.uuids.remove(usernameIndex);
        this.addresses.remove(usernameIndex);
        this.reasons.remove(usernameIndex);
      }
      return;
    }
    if (checkCreateAndClear) {
      this.usernames.add(username);
      this.uuids.add(uuid);
      this.addresses.add(address);
      this.reasons.add(reason);
    }
  }

  /**
   * Updates the section, removes the entry when clearing, syncs the lists, then saves user.yml and
   * returns the save result.
   */
  private boolean userdataCreateAndClear(final Configuration conf, final String username, final String uuid, final List<String> address, final String reason, final boolean checkCreateAndClear) {
    Configuration section = conf.getSection(username);
    setSectionValues(section, username, uuid, address, reason, checkCreateAndClear);
    clearSectionValues(conf, username, uuid, checkCreateAndClear);
    userdataCreateAndClearList(username, uuid, address, reason, checkCreateAndClear);
    return saveUserdata();
  }

  /**
   * Does nothing unless CacheConf.AUTOMATIC is set; the outer message covers a null argument that
   * stops scheduling, the inner one a save that failed.
   */
  public void automaticUserdataCreate(final Configuration conf, final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked) {
    if (CacheConf.AUTOMATIC && !userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked, (successful) -> {
      if (!successful) {
        ConsoleUtils.sendError(new StringBuilder("&8[&3\u00bb&8] &b").append(username).append(" &fdata could not be saved, so we did not kick them!").toString());
      }
    })) {
      ConsoleUtils.sendError("&8[&3\u00bb&8] &bData could not be saved, so we did not kick them!");
    }
  }

  /**
   * A new username gets a fresh record; for an existing one an address already stored returns true
   * without saving.
   */
  public synchronized boolean userdataCreate(final Configuration conf, final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked) {
    if (!conf.contains(username)) {
      List<String> addresses = new ArrayList<>();
      addAddresses(addresses, address, checkAddressBlocked);
      return userdataCreateAndClear(conf, username, uuid, addresses, reason, true);
    }
    Configuration section = getSection(conf, username);
    List<String> addresses = getTextList(section, "Address");
    if (addresses == null) {
      addresses = new ArrayList<>();
    }
    if (addresses.contains(address)) {
      return true;
    }
    addAddresses(addresses, address, checkAddressBlocked);
    userdataCreateAndClearList(username, uuid, addresses, reason, true);
    setSectionValues(section, username, uuid, addresses, reason, true);
    return saveUserdata();
  }

  /**
   * Any null argument returns false and the consumer is never called.
   */
  public boolean userdataCreate(final Configuration conf, final String username, final String uuid, final String address, final String reason, final boolean checkAddressBlocked, final Consumer<Boolean> consumer) {
    if (username == null || uuid == null || address == null || reason == null) {
      return false;
    }
    this.taskUtils.runTaskAsynchronously(() -> {
      consumer.accept(userdataCreate(conf, username, uuid, address, reason, checkAddressBlocked));
    });
    return true;
  }

  /**
   * The address is stored only when checkAddressBlocked is true; otherwise the record keeps its
   * current addresses.
   */
  private void addAddresses(final List<String> addresses, final String address, final boolean checkAddressBlocked) {
    if (checkAddressBlocked) {
      addresses.add(address);
    }
  }

  /**
   * Passing null address and reason with a false flag turns the shared create path into a removal.
   */
  public synchronized boolean userdataClear(final Configuration conf, final String username, final String uuid) {
    return userdataCreateAndClear(conf, username, uuid, null, null, false);
  }

  /**
   * A null username or uuid returns false without scheduling.
   */
  public boolean userdataClear(final Configuration conf, final String username, final String uuid, final Consumer<Boolean> consumer) {
    if(username == null || uuid == null) {
      return false;
    }
    this.taskUtils.runTaskAsynchronously(() -> consumer.accept(userdataClear(conf, username, uuid)));
    return true;
  }

  /**
   * True only when the username key holds a section; a key with any other value is reported, which
   * also shuts down.
   */
  public synchronized boolean availableUserdata(final Configuration conf, final String username) {
    if (getSection(conf, username) != null) {
      return true;
    }
    return false;
  }

  /**
   * A null username returns false and the consumer is never called.
   */
  public boolean availableUserdata(final Configuration conf, final String username, final Consumer<Boolean> consumer) {
    if (username == null) {
      return false;
    }
    this.taskUtils.runTaskAsynchronously(() -> consumer.accept(availableUserdata(conf, username)));
    return true;
  }

  /**
   * Every caller of this method triggers ShutdownUtils.shutdown after logging, so any error routed
   * here stops the plugin, not just the current operation.
   */
  private void sendError(final String error, final Exception exception) {
    ConsoleUtils.sendError(error);
    if (exception != null) {
      exception.printStackTrace();
    }
    ShutdownUtils.shutdown();
  }
  
}
