/*
 * Holds the party's global state in static fields: three role slots with a parked copy for each,
 * gold, a stacked item bag and an equipment bag, plus role and shop tables read by loadData. A
 * role's own attributes[16] value is its slot index, so activateSlot and deactivateSlot move one
 * Actor per role between slots and backupSlots. The first activation of a role builds a fresh
 * Actor from the role tables, so loadData must run before activateSlot, getRoleName, the level-up
 * getters or any shop call. save and load write and read the same fixed sequence of slots, bags
 * and gold.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 工具类：队伍管理器。
 */
public final class PartyManager {
	/** 激活角色统计 */
	private static Actor[]		slots;
	
	/** 队伍角色统计 */
	private static Actor[]		backupSlots;
	
	/** 金钱 */
	private static int			gold;
	
	/** 背包 */
	private static Vector items;
	
	/** 装备背包 */
	private static Vector equipments;
	
	/** 角色名称 */
	private static String[][][] roleNames;
	
	/** 角色初始属性 */
	private static short[][][] roleProperties;
	
	/** 角色升级属性 */
	private static short[][][][] roleLevelUps;
	
	/** 商店商品 */
	private static short[][][] shopData;
	
	/** 商店名称 */
	private static String[][][] shopNames;
	
	/** 
	 * 构造方法。
	 */
	private PartyManager() {
	}
	
	/**
	 * 重置为初始状态。
	 */
	public static void reset() {
	    // 清空物品背包
		PartyManager.items.removeAllElements();
		
		// 清空装备背包
		PartyManager.equipments.removeAllElements();
		
		// 清空激活角色
		for (int index = 0; index < PartyManager.slots.length; index++) {
			// Both arrays are cleared at the same index, so this relies on backupSlots having the
			// same length as slots (both 3 in the static block).
			PartyManager.slots[index] = null;
			PartyManager.backupSlots[index] = null;
		}
		
		// 最初的金钱
		PartyManager.gold = 500;
	}
	
	/**
	 * 流程：激活角色。
	 */
	public static void activateSlot(PartyMember member) {
		// A null member is ignored rather than failing on the attribute lookup below.
		if (member == null) {
			return;
		}
		
		// 获取角色ID
		short id = member.attributes[16];
		
		// 当前槽位已经激活
		if (PartyManager.slots[id] != null) {
			// Activating a role whose slot is already filled does nothing, so repeated calls never
			// replace a live Actor.
			return;
		}
		
		// 队伍中已存在角色
		if (PartyManager.backupSlots[id] != null) {
			// A role parked by deactivateSlot comes back as the same Actor object, keeping its
			// level, items and values instead of being rebuilt from the tables.
			PartyManager.slots[id] = PartyManager.backupSlots[id];
			PartyManager.backupSlots[id] = null;
			return;
		}
		
		// ID属性
		Actor player = new Actor();
		// From here a role that was never activated is built from roleProperties[id]: row 7 gives
		// the starting level, row 5 the weapon, row 6 the starting items and row 8 the starting
		// equipment ids.
		player.attributes = new short[16];
		player.extras = new int[12];
		player.extras[9] = id;
		
		// 初始等级
		player.advanceTo(roleProperties[id][7][0]);
		
		// 初始装备武器
		player.setEquipped(new Item(roleProperties[id][5][0]));
		
		player.addItem(null);
		
		// 初始物品
		for (int itemIndex = 0; itemIndex < roleProperties[id][6].length; itemIndex++) {
			// Negative ids mark empty entries in the starting item row and are skipped.
			if (roleProperties[id][6][itemIndex] >= 0) {
				player.addItem(new Item(roleProperties[id][6][itemIndex]));
			}
		}
		
		// 初始装备
		for (int equipIndex = 0; equipIndex < roleProperties[id][8].length; equipIndex++) {
			player.equip(Equipment.create(roleProperties[id][8][equipIndex]));
		}
		
		// 属性重新计算
		player.extras[3] = player.extras[2];
		// Copies extras[2] into extras[3] and extras[4] into extras[5] after equipment has been
		// applied, the same copy that syncMaxValues performs on demand.
		player.extras[5] = player.extras[4];
		
		// 扩展属性
		player.attachment = Attachment.create(player, (byte)id);
		// The attachment is created with the role id as a byte, and its level is then set to the
		// value it already reports.
		player.attachment.setLevel(player.attachment.getLevel());

		// 保存槽位
		PartyManager.slots[id] = player;
	}
	
	/**
	 * 流程：取消激活角色。
	 */
	public static void deactivateSlot(PartyMember member) {
		if (member == null) {
			return;
		}
		
		// 获取角色ID
		short id = member.attributes[16];
		
		// 当前槽位未激活
		if (PartyManager.slots[id] == null) {
			return;
		}
		
		// 保存槽位
		PartyManager.backupSlots[id] = PartyManager.slots[id];
		PartyManager.slots[id] = null;
	}
	
	//================================================
	// 升级属性
	//================================================
	/**
	 * 获取角色升级属性。
	 */
	public static short getLevelUpValue(int role, int level, int property) {
		// Indexes role, then level, then property, and takes the first element of that property's
		// row.
		return roleLevelUps[role][level][property][0];
	}
	
	/**
	 * 获取角色升级属性。
	 */
	public static short[] getLevelUpRow(int role, int level) {
		// Returns the whole row at property index 6 for this role and level, not a single value.
		return roleLevelUps[role][level][6];
	}
	
	//================================================
	// 激活角色
	//================================================
	/**
	 * 获取槽位上的角色。
	 */
	public static Actor getSlot(int slot) {
		// Out-of-range indexes return null instead of throwing, the same result as an empty slot.
		if (slot >= 0 && slot < PartyManager.slots.length) {
			return PartyManager.slots[slot];
		}
		return null;
	}
	
	/**
	 * 获取已激活角色列表。
	 */
	public static Actor[] getActiveSlots() {
		// Empty slots are skipped, so the result is packed and its indexes no longer match role
		// ids; with only slot 2 filled it has length 1.
		Vector vector = new Vector();
		Actor player;
		
		for (int index = 0; index < PartyManager.slots.length; index++) {
			if ((player = PartyManager.slots[index]) != null) {
				vector.addElement(player);
			}
		}
		
		Actor[] members = new Actor[vector.size()];
		int count = 0;
		
		for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) {
			members[count++] = (Actor)enumeration.nextElement();
		}
		return members;
	}
	
	//================================================
	// 角色定义
	//================================================
	/**
	 * 获取角色名称。
	 */
	public static String getRoleName(int id) {
		return PartyManager.roleNames[id][0][0];
	}
	
	/**
	 * 恢复角色状态。
	 */
	public static void syncMaxValues(boolean resetHp, boolean resetMp) {
		// Applies the same copies as the end of activateSlot to every occupied slot; parked roles
		// in backupSlots are left unchanged.
		Actor player = null;
		
		for (int index = 0; index < PartyManager.slots.length; index++) {
			if ((player = PartyManager.slots[index]) != null) {
				if (resetHp) {
					player.extras[3] = player.extras[2];
				}
				if (resetMp) {
					player.extras[5] = player.extras[4];
				}
			}
		}
	}
	
	//================================================
	// 存储枚举
	//================================================
	/**
	 * 获取金钱。
	 */
	public static int getGold() {
		return PartyManager.gold;
	}
	
	/**
	 * 增加金钱。
	 */
	public static void addGold(int amount) {
		// A negative amount spends gold; any result below zero is clamped, so 30 plus -50 leaves 0
		// instead of -20.
		PartyManager.gold += amount;
		
		// 金钱不能小于0
		if (PartyManager.gold < 0) {
			PartyManager.gold = 0;
		}
	}
	
	/**
	 * 增加{@link Container 物品}。
	 */
	public static void addItem(Container item) {
		// Entries are stacked by id: a match only gets its count raised by one, whatever count the
		// passed object holds, and the passed object is not kept.
		if (item == null) {
			return;
		}
		
		boolean found = false;
		Container itemResult;
		
		// 查找背包
		Enumeration enumeration = PartyManager.items.elements();
		while (enumeration.hasMoreElements()) {
			// The first entry with the same id is the one that is stacked.
			if ((itemResult = (Container)enumeration.nextElement()).id == item.id) {
				itemResult.count++;
				found = true;
				break;
			}
		}
		
		// 增加到背包
		if (!found) {
			PartyManager.items.addElement(item);
		}
	}
	
	/**
	 * 移除{@link Container 物品}。
	 */
	public static void removeItem(int id, int amount) {
		// Takes up to amount from the entries with this id in bag order, removing an entry once
		// its count is used up and moving on to the next match for the rest; with one entry of
		// count 3 and amount 5 the entry is removed and the other 2 are not taken.
		Container itemResult;
		
		// 查找背包
		Enumeration enumeration = PartyManager.items.elements();
		while (enumeration.hasMoreElements()) {
			if ((itemResult = (Container)enumeration.nextElement()).id == id) {
				if (itemResult.count <= amount) {
					amount -= itemResult.count;
					PartyManager.items.removeElement(itemResult);
				}
				else {
					// Partial removal: count 5 minus amount 2 leaves 3 and ends the search.
					itemResult.count -= amount;
					amount = 0;
				}
				
				// 已经移除所需数量
				if (amount <= 0) {
					break;
				}
			}
		}
	}
	
	/**
	 * 获得全部{@link Container 物品}。
	 */
	public static Container[] getItems() {
		// Returns a fresh array in bag order, but its elements are the bag's own entries, so
		// changing one changes the bag.
		Container[] results = new Container[PartyManager.items.size()];
		for (int index = 0; index < results.length; index++) {
			results[index] = (Container)PartyManager.items.elementAt(index);
		}
		return results;
	}
	
	/**
	 * 增加{@link Equipment 装备}。
	 */
	public static void addEquipment(Equipment equip) {
		if (equip == null) {
			return;
		}
		
		// Uses the same stacking rule as addItem: a matching id gains one count and the passed
		// object is not kept.
		boolean found = false;
		Equipment equipResult;
		
		// 查找背包
		Enumeration enumeration = PartyManager.equipments.elements();
		while (enumeration.hasMoreElements()) {
			if ((equipResult = (Equipment)enumeration.nextElement()).id == equip.id) {
				equipResult.count++;
				found = true;
				break;
			}
		}
		
		// 增加到背包
		if (!found) {
			PartyManager.equipments.addElement(equip);
		}
	}
	
	/**
	 * 移除{@link Equipment 装备}。
	 */
	public static void removeEquipment(int id, int amount) {
		// Uses the same removal rule as removeItem, applied to the equipment bag.
		Equipment equipResult;
		
		// 查找背包
		Enumeration enumeration = PartyManager.equipments.elements();
		while (enumeration.hasMoreElements()) {
			if ((equipResult = (Equipment)enumeration.nextElement()).id == id) {
				if (equipResult.count <= amount) {
					amount -= equipResult.count;
					PartyManager.equipments.removeElement(equipResult);
				}
				else {
					equipResult.count -= amount;
					amount = 0;
				}
				
				// 已经移除所需数量
				if (amount <= 0) {
					break;
				}
			}
		}
	}
	
	/**
	 * 获得全部{@link Equipment 装备}。
	 */
	public static Equipment[] getEquipments() {
		Equipment[] results = new Equipment[PartyManager.equipments.size()];
		for (int index = 0; index < results.length; index++) {
			results[index] = (Equipment)PartyManager.equipments.elementAt(index);
		}
		return results;
	}
	
	/**
	 * 获取指定分类的装备列表。
	 */
	public static Equipment[] getEquipmentBySlot(byte slot) {
		// Keeps the bag entries whose getValue(7, 0) equals the given slot value, in bag order.
		Vector vector = new Vector();
		Equipment equipment = null;
		
		for (Enumeration enumeration = PartyManager.equipments.elements(); enumeration.hasMoreElements();) {
			if ((equipment = (Equipment)enumeration.nextElement()).getValue(7, 0) == slot) {
				vector.addElement(equipment);
			}
		}
		
		Equipment[] result = new Equipment[vector.size()];
		int count = 0;
		
		for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) {
			result[count++] = (Equipment)enumeration.nextElement();
		}
		
		// 返回背包中指定的装备列表
		return result;
	}
	
	/**
	 * 计算背包中指定物品数量。
	 */
	public static int countItem(int id) {
		// Adds up the counts of every entry with this id, so it also covers repeated entries such
		// as those load can create.
		int amount = 0;
		
		for (Enumeration enumeration = PartyManager.items.elements(); enumeration.hasMoreElements();) {
			Container container = (Container)enumeration.nextElement();
			if (container.id == id) {
				amount += container.count;
			}
		}
		return amount;
	}
	
	/**
	 * 计算背包中指定装备数量。
	 */
	public static int countEquipment(int id) {
		int amount = 0;
		
		for (Enumeration enumeration = PartyManager.equipments.elements(); enumeration.hasMoreElements();) {
			Equipment equipment = (Equipment)enumeration.nextElement();
			if (equipment.id == id) {
				amount += equipment.count;
			}
		}
		return amount;
	}
	
	//================================================
	// 数据
	//================================================
	/**
	 * 加载数据。
	 */
	public static void loadData() {
		// Reads the role archive first and the shop archive second; any exception is printed and
		// swallowed, so a failure leaves the later tables null, and calls that use them then fail.
		DataInputStream stream = null;
		Archive archive = null;
		
		try {
			// role
			stream = GameWorld.openStream("role");
			archive = Attachment.open(stream);
			PartyManager.roleNames = (String[][][])archive.lookup("role_name").getData();
			PartyManager.roleProperties = (short[][][])archive.lookup("role_property").getData();
			// Exactly three level-up tables are read, one per role id 0 to 2, matching the three
			// slots.
			PartyManager.roleLevelUps = new short[3][][][];
			PartyManager.roleLevelUps[0] = (short[][][])archive.lookup("role_levelup_0").getData();
			PartyManager.roleLevelUps[1] = (short[][][])archive.lookup("role_levelup_1").getData();
			PartyManager.roleLevelUps[2] = (short[][][])archive.lookup("role_levelup_2").getData();
			stream.close();
			
			// shop
			stream = GameWorld.openStream("shop");
			archive = Attachment.open(stream);
			PartyManager.shopData = (short[][][])archive.lookup("shop_data").getData();
			PartyManager.shopNames = (String[][][])archive.lookup("shop_name").getData();
		}
		catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * 获取指定商店的商品列表。
	 */
	public static Component[] getShopGoods(byte id) {
		// Row 0 of a shop holds item ids and row 1 holds equipment ids; negative ids are skipped,
		// and the result lists all items before all equipment, each created new.
		Vector vector = new Vector();
		short[] items = PartyManager.shopData[id][0];
		short[] equips = PartyManager.shopData[id][1];
		
		// 物品
		for (int index = 0; index < items.length; index++) {
			if (items[index] >= 0) {
				vector.addElement(Container.create(items[index]));
			}
		}
		
		// 装备
		for (int index = 0; index < equips.length; index++) {
			if (equips[index] >= 0) {
				vector.addElement(Equipment.create(equips[index]));
			}
		}
		
		Component[] result = new Component[vector.size()];
		int count = 0;
		
		for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();) {
			result[count++] = (Component)enumeration.nextElement();
		}
		return result;
	}
	
	/**
	 * 获取商店名称。
	 */
	public static String getShopName(byte id) {
		return PartyManager.shopNames[id][0][0];
	}
	
	//================================================
	// 存储
	//================================================
	/**
	 * 保存队伍到流。
	 */
	public static void save(DataOutputStream stream) throws IOException {
		// 保存激活的角色
		for (int index = 0; index < PartyManager.slots.length; index++) {
			// Each slot is written as a presence flag followed by the Actor's own data only when
			// present, and load reads back in this exact order.
			if (PartyManager.slots[index] != null) {
				stream.writeBoolean(true);
				PartyManager.slots[index].save(stream);
			}
			else {
				stream.writeBoolean(false);
			}
		}
		
		// 保存队伍角色
		for (int index = 0; index < PartyManager.backupSlots.length; index++) {
			if (PartyManager.backupSlots[index] != null) {
				stream.writeBoolean(true);
				PartyManager.backupSlots[index].save(stream);
			}
			else {
				stream.writeBoolean(false);
			}
		}
		
		// 保存道具
		stream.writeInt(PartyManager.items.size());
		Container itemResult;
		
		for (Enumeration enumeration = PartyManager.items.elements(); enumeration.hasMoreElements();) {
			itemResult = (Container)enumeration.nextElement();
			stream.writeShort((short)itemResult.id);
			stream.writeShort((short)itemResult.count);
		}
		
		// 保存装备
		stream.writeInt(PartyManager.equipments.size());
		Equipment equipResult;
		
		for (Enumeration enumeration = PartyManager.equipments.elements(); enumeration.hasMoreElements();) {
			equipResult = (Equipment)enumeration.nextElement();
			stream.writeShort((short)equipResult.id);
			stream.writeShort((short)equipResult.count);
		}
		
		// 保存金钱
		stream.writeInt(PartyManager.gold);
	}
	
	/**
	 * 从流中加载队伍。
	 */
	public static void load(DataInputStream stream) throws IOException {
		// 读取激活角色
		for (int index = 0; index < PartyManager.slots.length; index++) {
			// Every slot and parked slot is overwritten, and a false flag clears it, so no state
			// from before the load remains.
			if (stream.readBoolean()) {
				Actor player = new Actor();
				player.load(stream);
				PartyManager.slots[index] = player;
			}
			else {
				PartyManager.slots[index] = null;
			}
		}
		
		// 读取队伍角色
		for (int index = 0; index < PartyManager.backupSlots.length; index++) {
			if (stream.readBoolean()) {
				Actor player = new Actor();
				player.load(stream);
				PartyManager.backupSlots[index] = player;
			}
			else {
				PartyManager.backupSlots[index] = null;
			}
		}
		
		// 读取道具
		PartyManager.items.removeAllElements();
		int length = stream.readInt();
		short id;
		short count;
		Container container;
		
		for (int index = 0; index < length; index++) {
			id = stream.readShort();
			count = stream.readShort();
			
			(container = Container.create(id)).count = count;
			PartyManager.items.addElement(container);
		}
		
		// 读取装备
		PartyManager.equipments.removeAllElements();
		length = stream.readInt();
		Equipment equipment;
		
		for (int index = 0; index < length; index++) {
			id = stream.readShort();
			count = stream.readShort();
			
			(equipment = Equipment.create(id)).count = count;
			PartyManager.equipments.addElement(equipment);
		}
		
		// 读取金钱
		PartyManager.gold = stream.readInt();
	}
	
	static {
		// Runs once at class load; gold starts at 200 here, while reset sets it to 500.
		PartyManager.slots = new Actor[3];
		PartyManager.backupSlots = new Actor[3];
		PartyManager.gold = 200;
		PartyManager.items = new Vector();
		PartyManager.equipments = new Vector();
	}
}
