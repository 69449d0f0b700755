/*
 * Reads and writes the local afinal database "Ordering", which caches desk type rules, queue
 * tickets, customers, take-away addresses and delivery staff. Each method builds a SQL WHERE
 * string and passes it to FinalDb's findAllByWhere, update or deleteByWhere. Every save method
 * except saveNewCustomer first looks up a key column, then either updates the matching rows or
 * inserts, so saving twice with the same key leaves one record. Some lookups return null when
 * nothing matches and others return an empty list, so callers must check which one they are using.
 * Several string parameters go through escapeSql before they are placed inside quotes.
 */
package com.evsaria.OrderingConsole.managerData.database_helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evsaria.OrderingConsole.Utils.Arith;
import com.evsaria.OrderingConsole.Utils.OtherUtil;
import com.evsaria.OrderingConsole.Utils.TimeUtil;
import com.evsaria.OrderingConsole.managerData.info.CustomerInfo;
import com.evsaria.OrderingConsole.managerData.info.DeliveryMan;
import com.evsaria.OrderingConsole.managerData.info.DesksTypeInfo;
import com.evsaria.OrderingConsole.managerData.info.QueueInfo;
import com.evsaria.OrderingConsole.managerData.info.TakeAwayAddressInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;

/**
 * AFinal本地数据库操作类.
 */
public class DBHelper {
    Context context;
    /**
     * Single database handle shared by every method. It is created once in the constructor.
     */
    FinalDb db;

    public DBHelper(Context context) {
        this.context = context;
        // Opens or creates the database "Ordering" with debug output on, at schema version 1001,
        // with no upgrade listener passed.
        db = FinalDb.create(context, "Ordering", true,
                1001, null);
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside '...' in a WHERE string; for
        // example O'Neil becomes O''Neil. A null input comes back as null, and string
        // concatenation then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    // -------------------------------桌台分类规则信息开始---------------------------------------

    /**
     * 清空桌台分类规则信息表全部数据
     */
    public void delAllDeskType() {
        db.deleteAll(DesksTypeInfo.class);
    }

    /**
     * 更新桌台分类规则信息表
     */
    public void saveDeskType(DesksTypeInfo info) {
        // Works as an upsert keyed on rruleId. An existing row is overwritten through
        // updateDeskType; otherwise a new row is inserted.
        List<DesksTypeInfo> list = db.findAllByWhere(DesksTypeInfo.class,
                "rruleId = " + info.getRruleId());
        if (list.size() > 0) {
            updateDeskType(info);
        } else {
            db.save(info);
        }
    }

    public void updateDeskType(DesksTypeInfo desksTypeInfo) {
        // Overwrites every row whose rruleId equals this object's rruleId with the object's field
        // values.
        db.update(desksTypeInfo, "rruleId='" + desksTypeInfo.getRruleId() + "'");
    }

    /**
     * 获取桌台分类规则信息对象列表
     */
    public List<DesksTypeInfo> getDeskTypeList() {
        // Returns null rather than an empty list when the table has no rows, so callers must
        // null-check.
        List<DesksTypeInfo> list = db.findAll(DesksTypeInfo.class);
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    /**
     * 根据ID获取规则识别码
     */
    public String getRuleMarkById(int rruleId) {
        // Only the first match is used. Returns null when no row has that rruleId.
        List<DesksTypeInfo> list = db.findAllByWhere(DesksTypeInfo.class,
                "rruleId=" + rruleId);
        return (list.size() > 0) ? list.get(0).getRuleMark() : null;
    }

    // --------------------------------桌台分类规则信息结束---------------------------------------
    // ----------------------------------取餐叫号信息开始----------------------------------------

    /**
     * 保存取号信息
     */
    public void saveQueue(QueueInfo info) {
        // Works as an upsert keyed on queueId, which is compared as a quoted string.
        List<QueueInfo> list = db.findAllByWhere(QueueInfo.class,
                "queueId = '" + info.getQueueId() + "'");
        if (list.size() > 0) {
            updateQueue(info);
        } else {
            db.save(info);
        }
    }

    /**
     * 统计当前标记的本日取号数量
     */
    public int searchLastQueueMark(QueueInfo info) {
        // Counts the tickets for this mark whose time is later than today's date. The current date
        // is formatted as yyyy-MM-dd and handed to TimeUtil with the same pattern, which yields
        // the long that time is compared against.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String str = formatter.format(curDate);
        long dateTimeLong = TimeUtil.getCurrentDateTimeToLong(str, "yyyy-MM-dd");
        List<QueueInfo> list = db.findAllByWhere(
                QueueInfo.class,
                "mark = '" + info.getMark() + "' AND time >" + dateTimeLong
                        + " ORDER BY time DESC");
        // The result is a count, not a ticket value: a mark with three tickets today returns 3,
        // and the ORDER BY does not affect it.
        return list.size();
    }

    /**
     * 更新取号信息
     */
    public void updateQueue(QueueInfo info) {
        // Updates every row that carries this queueId.
        db.update(info, "queueId='" + info.getQueueId() + "'");
    }

    /***
     * 根据标记获取取号信息列表
     */
    public List<QueueInfo> getQueueList(String mark) {
        // A null mark lists every ticket with state = 1; otherwise only that mark's tickets are
        // listed. An empty result is returned as is, not turned into null as getQueueList() does.
        return mark == null ? db.findAllByWhere(QueueInfo.class, "state = 1")
                : db.findAllByWhere(QueueInfo.class, "state = 1 and mark='"
                + mark + "'");
    }

    /***
     * 根据订单时间查找订单队列信息
     */
    public QueueInfo getQueue(long tm) {
        QueueInfo queue = null;
        // Matches time exactly, so tm must equal the stored value. Returns the first row, or null.
        List<QueueInfo> list = db.findAllByWhere(QueueInfo.class, "time=" + tm);
        if (list.size() > 0) {
            queue = list.get(0);
        }
        return queue;
    }

    /***
     * 获取所有有效取号信息列表
     */
    public List<QueueInfo> getQueueList() {
        // Returns null when no ticket has state = 1, unlike the overload that takes a mark.
        List<QueueInfo> list = db.findAllByWhere(QueueInfo.class, "state = 1");
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    /***
     * 获取所有未上传取餐信息列表
     */
    public List<QueueInfo> getQueueListNoUp() {
        // Selects rows with data8 = 0 and returns a new empty list instead of null, so callers can
        // iterate without a check.
        List<QueueInfo> list = db.findAllByWhere(QueueInfo.class, "data8 = 0");
        if (list.size() <= 0) {
            list = new ArrayList<>();
        }
        return list;
    }


    /***
     * 获取所有桌类型
     */
    public List<DesksTypeInfo> getDesksType() {
        // Returns the same rows as getDeskTypeList, but an empty table gives an empty list rather
        // than null.
        return db.findAll(DesksTypeInfo.class);
    }

    /***
     * 获取会员信息列表，分页
     */
    public ArrayList<CustomerInfo> getCustomerList(int pageSize, int page) {

        ArrayList<CustomerInfo> list = new ArrayList<CustomerInfo>();
        String array;
        // A non-positive pageSize or page returns an empty list without querying.
        if (pageSize <= 0 || page <= 0) {
            list = new ArrayList<CustomerInfo>();
            return list;
        }
        // Pages start at 1. For example, page 3 with pageSize 20 gives offset 40, which is rows 41
        // to 60 in descending levelId order.
        int start = (page - 1) * pageSize;
        array = "levelId desc limit " + pageSize
                + " offset " + start;
        // The ordering, limit and offset all travel in findAll's order string. The cast requires
        // the returned list to be an ArrayList.
        list = (ArrayList<CustomerInfo>) db
                .findAll(CustomerInfo.class, array);
        Log.i("1234", "list.size()==" + list.size());
        return list;
    }

    /***
     * 获取会员信息列表，根据关键字搜索，要分页
     */
    public ArrayList<CustomerInfo> getCustomerListByKey(int searchKey,
                                                        String key, int pageSize, int page) {
        ArrayList<CustomerInfo> list = new ArrayList<CustomerInfo>();
        if (pageSize <= 0 || page <= 0) {
            list = new ArrayList<CustomerInfo>();
            return list;
        }
        int start = (page - 1) * pageSize;
        String array = "levelId desc limit " + pageSize
                + " offset " + start;
        ArrayList<CustomerInfo> listRaw;
        list = new ArrayList<CustomerInfo>();
        String where = "";
        // searchKey chooses the filter. A positive value is matched as levelId, -2 selects
        // members, -3 selects non-members, and any other value, such as 0 or -1, adds no filter.
        if (searchKey > 0) {
            where = "levelId = " + searchKey;
        }
        if (searchKey == -2) {
            where = "ismember = 1";//是否是会员 0：否 1：是
        }
        if (searchKey == -3) {
            where = "ismember = 0";//是否是会员 0：否 1：是
        }
        // key must not be null because equals is called on it. An empty key means no text search.
        if (!where.equals("") && !key.equals("")) {
            where = where + " and ";
        }

        // Matches the key as a substring of tel, userName or memberCardId. For example, searchKey
        // -2 with key 138 gives ismember = 1 and ( tel like '%138%' or ... ).
        if (!key.equals("")) {
            where = where
                    + "( tel like '%"
                    + escapeSql(key)
                    + "%' or userName like '%"
                    + escapeSql(key)
                    + "%' or memberCardId like '%"
                    + escapeSql(key)
                    + "%') ";
        }

        // With neither a filter nor a key, this falls back to the same paged findAll that
        // getCustomerList uses.
        if (OtherUtil.isNullOrEmpty(where)) {
            listRaw = (ArrayList<CustomerInfo>) db.findAll(
                    CustomerInfo.class, array);
        } else {
            where = where + " order by levelId desc "
                    + " limit " + pageSize
                    + " offset " + start;
            listRaw = (ArrayList<CustomerInfo>) db.findAllByWhere(
                    CustomerInfo.class, where);
        }
        // The query already applied the page offset, so this copies indexes from 0 up to
        // pageSize, or up to the end of listRaw if that comes first.
        if (listRaw.size() <= 0) {
            list = new ArrayList<CustomerInfo>();
        } else {
            if (listRaw.size() > pageSize) {
                for (int i = 0; i < pageSize; i++) {
                    list.add(listRaw.get(i));
                }
            } else {
                for (int i = 0; i < listRaw.size(); i++) {
                    list.add(listRaw.get(i));
                }
            }
            if (list.size() <= 0) {
                list = new ArrayList<CustomerInfo>();
            }
        }
        return list;
    }

    /**
     * 根据手机号或者会员号查询会员信息
     */
    public CustomerInfo getCustomerListByKey(String key, boolean isMember) {
        // Returns only the first match. tel and memberCardId must match exactly, while userName
        // matches as a substring.
        CustomerInfo customerInfo = null;
        String safeKey = escapeSql(key);
        String where;
        // In the member branch, the three alternatives are wrapped in parentheses so that ismember
        // = 1 applies to all of them.
        if (isMember) {
            where = " (tel = '" + safeKey + "' or memberCardId = '" + safeKey + "' or userName like '%" + safeKey + "%') and ismember = 1";
        } else {
            where = "tel = '" + safeKey + "' or memberCardId = '" + safeKey + "' or userName like '%" + safeKey + "%'";
        }
        List<CustomerInfo> list = db.findAllByWhere(CustomerInfo.class, where);
        if (list.size() > 0) {
            customerInfo = list.get(0);
        }
        return customerInfo;
    }

    /**
     * 根据手机号或者会员号查询会员信息
     */
    public List<CustomerInfo> getCustomerKey(String key) {
        // Here tel is also a substring match. The limit 20 offset 0 at the end of the WHERE string
        // caps the result at 20 members.
        String safeKey = escapeSql(key);
        String where;
        where = " (tel like '%" + safeKey + "%' or memberCardId = '" + safeKey + "' or userName like '%" + safeKey + "%') and ismember = 1 limit 20 offset 0";
        return db.findAllByWhere(CustomerInfo.class, where);
    }

    /***
     * 通过MID获取会员信息
     */
    public CustomerInfo getCustomerByMid(int mid) {
        CustomerInfo customerInfo = null;
        List<CustomerInfo> list = db.findAllByWhere(CustomerInfo.class, "mid = "
                + mid);
        if (list.size() > 0) {
            customerInfo = list.get(0);
        }
        return customerInfo;
    }

    /***
     * 通过手机获取会员信息
     */
    public CustomerInfo getCustomerByTel(String tel) {
        CustomerInfo customerInfo = null;
        List<CustomerInfo> list = db.findAllByWhere(CustomerInfo.class, "tel = '"
                + escapeSql(tel) + "'");
        if (list.size() > 0) {
            customerInfo = list.get(0);
        }
        return customerInfo;
    }

    /***
     * 通过手机获取会员信息
     */
    public CustomerInfo getCustomerByTelNot(String tel) {
        CustomerInfo customerInfo = null;
        // Works like getCustomerByTel but only returns rows with ismember=1.
        List<CustomerInfo> list = db.findAllByWhere(CustomerInfo.class, "tel = '"
                + escapeSql(tel) + "' and ismember=1");
        if (list.size() > 0) {
            customerInfo = list.get(0);
        }
        return customerInfo;
    }

    /***
     * 清空会员表全部数据
     */
    public void delAllCustomer() {
        db.deleteAll(CustomerInfo.class);
    }

    /***
     * 新增会员信息表
     */
    public void saveNewCustomer(CustomerInfo info) {
        // Inserts without checking tel, so calling it again with the same number adds a second
        // row.
        db.save(info);
    }

    /***
     * 保存会员信息 - 根据手机号判断新增或更新
     */
    public void saveCustomer(CustomerInfo customerInfo) {
        // Works as an upsert keyed on tel. If a match exists, every row with that tel is updated;
        // otherwise a new row is inserted.
        List<CustomerInfo> list = db.findAllByWhere(CustomerInfo.class, "tel = '"
                + escapeSql(customerInfo.getTel()) + "'");
        if (list.size() > 0) {
            updateCustomer(customerInfo);
        } else {
            db.save(customerInfo);
        }
    }

    /***
     * 根据手机号删除会员信息
     */
    public void deleteCustomer(CustomerInfo customerInfo) {
        // Deletes every row that shares this tel, not just one record.
        db.deleteByWhere(CustomerInfo.class, "tel = '"
                + escapeSql(customerInfo.getTel()) + "'");

    }

    /***
     * 更新会员信息表 - 根据手机号针对性更新
     */
    public void updateCustomer(CustomerInfo customerInfo) {
        db.update(customerInfo, "tel = '"
                + escapeSql(customerInfo.getTel()) + "'");
    }

    /**
     * Works on the first customer with this mid. customerBalance and balanceMoney go through
     * Arith.jia and the result is stored. data0 is parsed as a double, combined the same way and
     * written back as text. data2 receives balanceMoney as text. Double.parseDouble throws if
     * data0 is null or not numeric. Nothing changes when no row has this mid.
     */
    public void updateCustomerBalanceByMid(int mid, Double balanceMoney) {
        List<CustomerInfo> list = db.findAllByWhere(CustomerInfo.class, "mid = "
                + mid);
        if (list.size() > 0) {
            CustomerInfo cus = list.get(0);
            cus.setCustomerBalance(Arith.jia(cus.getCustomerBalance(),
                    balanceMoney));
            cus.setData0(Arith.jia(
                    Double.parseDouble(cus.getData0()),
                    balanceMoney)+ "");
            cus.setData2(balanceMoney+"");
            db.update(cus, "mid=" + mid);
        }
    }

    /***
     * 保存外卖 地址信息表
     */
    public void saveTakeAwayAdr(TakeAwayAddressInfo Info) {
        // Works as an upsert keyed on contactId, which is compared unquoted.
        List<TakeAwayAddressInfo> list = db.findAllByWhere(
                TakeAwayAddressInfo.class, "contactId = " + Info.getContactId());
        if (list.size() > 0) {
            updateTakeAwayAdr(Info);
        } else {
            db.save(Info);
        }
    }

    /**
     * 保存到本地，选中时先取消其它地址的选中状态
     */
    public void localSaveTakeAwayAdr(TakeAwayAddressInfo mInfo) {
        // Keeps at most one checked address. Before a checked address is saved, every row with
        // isChecked = 1 is cleared and written back. If mInfo was already checked in the table,
        // its stored row is cleared in the loop and then rewritten with isChecked 1 by
        // saveTakeAwayAdr.
        if (mInfo.getIsChecked() == 1) {
            List<TakeAwayAddressInfo> addressInfoList = db.findAllByWhere(
                    TakeAwayAddressInfo.class, "isChecked =1");
            for (int i = 0; i < addressInfoList.size(); i++) {
                TakeAwayAddressInfo info = addressInfoList.get(i);
                info.setIsChecked(0);
                updateTakeAwayAdr(info);
            }

        }
        saveTakeAwayAdr(mInfo);
    }

    /***
     * 更新外卖 地址信息
     */
    public void updateTakeAwayAdr(TakeAwayAddressInfo Info) {
        db.update(Info, "contactId = " + Info.getContactId());
    }

    /***
     * 通过手机号 获取外卖 地址信息
     */
    public ArrayList<TakeAwayAddressInfo> getTakeAwayAdrByTel(String tel) {
        // Returns the library's list cast to ArrayList when there are matches, and a new empty
        // list otherwise, so the result is never null.
        List<TakeAwayAddressInfo> list = db.findAllByWhere(
                TakeAwayAddressInfo.class, "contactTel = '" + escapeSql(tel) + "'");
        if (list.size() > 0) {
            return (ArrayList<TakeAwayAddressInfo>) list;
        } else {
            return new ArrayList<>();
        }
    }

    /***
     * 删除外卖 地址信息
     */
    public void deleteTakeAwayAdr(TakeAwayAddressInfo info) {
        // Removes every row with this contactId.
        db.deleteByWhere(TakeAwayAddressInfo.class, "contactId = "
                + info.getContactId());
    }

    public DeliveryMan getDeliveryman(long id) {
        // Returns the first DeliveryMan whose did equals id, or null when none does.
        DeliveryMan deliMan = null;
        List<DeliveryMan> list = db.findAllByWhere(DeliveryMan.class, "did="
                + id);
        if (list.size() > 0) {
            deliMan = list.get(0);
        }
        return deliMan;
    }

    class SqliteDB extends SQLiteOpenHelper {
        public SqliteDB(Context context) {
            super(context, "Ordering", null,
                    1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

        }
    }
}
