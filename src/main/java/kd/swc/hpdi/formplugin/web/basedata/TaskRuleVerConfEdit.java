/*
 * Lays out up to four verify-bill cards (indexes 1 to 4) on the edit form. Each card has a number
 * label and one panel per app. Entry rows carry ismanualverify, bizappnumber and verifynumber;
 * refreshVerifyBill groups rows by verifynumber and puts each group on a card. Shared state lives
 * in the page cache: the app names shown on each card, a serialized index-to-number map, the
 * indexes of newly created empty cards, the clicked card index and the manual apps.
 * TaskRuleVerConfPlugin reads these, then calls the donothing_receiveverifyconfdata operation,
 * which moves the chosen apps onto the clicked card and off every other card.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class TaskRuleVerConfEdit extends AbstractBasePlugIn {
    /**
     * Card keys are this prefix plus the index. Cache keys built from it plus CACHE_VISIBLE plus
     * the index hold that card's app names joined with no separator, for example "hsasitc".
     */
    private static final String VER_PREFIX = "flexverbillcardone";
    private static final String CACHE_VISIBLE = "_visible";
    private static final String CACHE_CLICK = "_click";
    /**
     * Holds the indexes of new cards as a string of digits, for example "13". Indexes are checked
     * with contains and removed with replaceAll.
     */
    private static final String CACHE_NEWVERFLEXINDEX = "newVerFlexIndex";
    private static final String CACHE_MANUALVERAPPS = "manualverapps";
    private static final String VERNUMBER_PREFIX = "lbverbillcardoup";
    private static final String VER_APP_PREFIX = "flexverbillcardoapp";
    private static final String VER_APP_ADD_PREFIX = "flexverbillcardoappadd";
    private static final String VER_APP_VEC_PREFIX = "vecverbillcardoapp";
    private static final String VER_APP_ADD_VEC_PREFIX = "vecverbillcardoappadd";
    private static final String VER_APP_ADD_LB_PREFIX = "lbverbillcardoappadd";
    private static final String[] ALL_APPS = {"hsas","hcdm","itc","hcsi"};

    private static final String KEY_ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Add buttons for cards 1 to 4, both the vector and the label form, all route to click.
        this.addClickListeners(new String[]{VER_APP_ADD_VEC_PREFIX + "1",VER_APP_ADD_VEC_PREFIX + "2",VER_APP_ADD_VEC_PREFIX + "3",VER_APP_ADD_VEC_PREFIX + "4"});
        this.addClickListeners(new String[]{VER_APP_ADD_LB_PREFIX + "1",VER_APP_ADD_LB_PREFIX + "2",VER_APP_ADD_LB_PREFIX + "3",VER_APP_ADD_LB_PREFIX + "4"});
        for(String app : ALL_APPS){
            // Per-app delete vectors are keyed prefix + app + "_" + card, for example
            // vecverbillcardoapphcdm_2.
            this.addClickListeners(new String[]{VER_APP_VEC_PREFIX + app + "_" + 1});
            this.addClickListeners(new String[]{VER_APP_VEC_PREFIX + app + "_" + 2});
            this.addClickListeners(new String[]{VER_APP_VEC_PREFIX + app + "_" + 3});
            this.addClickListeners(new String[]{VER_APP_VEC_PREFIX + app + "_" + 4});
        }
    }

    @Override
    public void click(EventObject evt) {
        // Remembers which card's add label was clicked. For example "lbverbillcardoappadd3"
        // becomes "3"; the dialog later reads this value from the cache.
        if(evt.getSource() instanceof Label){
            Label curClickLabel = (Label) evt.getSource();
            String labelKey = curClickLabel.getKey();
            this.getPageCache().put(VER_PREFIX + CACHE_CLICK , labelKey.replaceAll(VER_APP_ADD_LB_PREFIX, ""));
        }

        if(evt.getSource() instanceof Vector){
            Vector curClickLabel = (Vector) evt.getSource();
            String labelKey = curClickLabel.getKey();
            // The add prefix contains the plain app prefix, so this test must come first.
            // Otherwise an add vector would be parsed as a delete.
            if(labelKey.contains(VER_APP_ADD_VEC_PREFIX)) {
                this.getPageCache().put(VER_PREFIX + CACHE_CLICK, labelKey.replaceAll(VER_APP_ADD_VEC_PREFIX, ""));
            }else if(labelKey.contains(VER_APP_VEC_PREFIX)) {
                // For example "vecverbillcardoapphcdm_2" gives app hcdm and card 2. The deleteapp
                // mode also clears verifynumber on every row of that app.
                String appAndIndex = labelKey.replaceAll(VER_APP_VEC_PREFIX, "");
                String[] appAndIndexArr = appAndIndex.split("_");
                String appNumber = appAndIndexArr[0];
                String verIndex = appAndIndexArr[1];
                List<String> apps = new ArrayList<>(2);
                apps.add(appNumber);
                verRemoveApp(verIndex , apps , "deleteapp");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e){
        this.refreshVerifyBill();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args){
        String fieldKey = args.getProperty().getName();
        // Only the first change in the set is read.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        switch (fieldKey){
            case "collarule":
                // 集合规则发生变更，重置自动核定/手动配置核定
                getModel().setValue("ismanualverify",Boolean.FALSE);
                break;
            case "ismanualverify":
                // Fills in missing numbers before the refresh, which groups rows by number.
                if(newValue instanceof Boolean && (Boolean) newValue){
                    // 同一个应用的规则只有一个，核定单号强制相同
                    this.sameAppSetVerifyNumber();
                }
                // 模型配置是否变化，设置手动核定规则对应的应用
                setAndGetManualVerApps();
                // 刷新核定单展示
                this.refreshVerifyBill();
                break;
            default:
                break;
        }
    }

    /**
     * The first pass maps each app to a non-empty number already on its rows; a later row of the
     * same app overwrites an earlier one. The second pass gives each manual row that has no number
     * its app's existing number. If the app has none, it gets a fresh number.
     */
    private void sameAppSetVerifyNumber(){
        Long id = getModel().getDataEntity().getLong("id");
        Long boid = getModel().getDataEntity().getLong("boid");
        String createtimeVerNumber = generateVerNumber(getModel().getDataEntity().getDate("createtime"));

        Map<String,String> appVerNumRlsMap = new HashMap<>(6);
        DynamicObjectCollection entryentitys = getModel().getEntryEntity(KEY_ENTRYENTITY);
        for(DynamicObject entry : entryentitys){
            String bizAppNumber = entry.getString("bizappnumber");
            String verifyNumber = entry.getString("verifynumber");
            if(SWCStringUtils.isNotEmpty(verifyNumber)){
                appVerNumRlsMap.put(bizAppNumber,verifyNumber);
            }
        }

        for(DynamicObject entry : entryentitys){
            Boolean isManualVerify = entry.getBoolean("ismanualverify");
            String bizAppNumber = entry.getString("bizappnumber");
            String verifyNumber = entry.getString("verifynumber");
            if(isManualVerify && SWCStringUtils.isEmpty(verifyNumber)){
                String newVerifyNumber = appVerNumRlsMap.get(bizAppNumber);
                if(SWCStringUtils.isEmpty(newVerifyNumber)){
                    // 创建时间生成的核定单位号，或者新的核定单号
                    if((id != null && id != 0L) || (boid != null && boid != 0L)){
                        newVerifyNumber = generateVerNumber(new Date());
                    }else{
                        newVerifyNumber = createtimeVerNumber;
                    }
                }
                entry.set("verifynumber" , newVerifyNumber);
            }
        }
    }

    /**
     * Returns the apps of the manual rows. A row that is not manual but still holds a number has
     * that number cleared. If no manual row of the same app remains, the app is also taken off the
     * card whose number matches.
     */
    private Set<String> setAndGetManualVerApps(){
        Set<String> appNumbers = new HashSet<>(16);
        DynamicObjectCollection entryentitys = getModel().getEntryEntity(KEY_ENTRYENTITY);
        for(DynamicObject entry : entryentitys){
            Boolean isManualVerify = entry.getBoolean("ismanualverify");
            String bizAppNumber = entry.getString("bizappnumber");
            String verifyNumber = entry.getString("verifynumber");
            if(isManualVerify){
                appNumbers.add(bizAppNumber);
            }

            if(!isManualVerify && SWCStringUtils.isNotEmpty(verifyNumber)){
                entry.set("verifynumber" , "");
                boolean isHasManual = false;
                for(DynamicObject entry2 : entryentitys){
                    Boolean isManualVerify2 = entry2.getBoolean("ismanualverify");
                    String bizAppNumber2 = entry2.getString("bizappnumber");
                    if(isManualVerify2 && bizAppNumber2.equals(bizAppNumber)){
                        isHasManual = true;
                        break;
                    }
                }
                if(!isHasManual){
                    // 删除应用
                    Map<String, String> indexVerNumRlsMap = getIndexVerNumRlsMap();
                    // If no card holds that number, verIndex stays null and verRemoveApp returns
                    // without changes.
                    String verIndex = null;
                    for(Map.Entry<String,String> rls : indexVerNumRlsMap.entrySet()){
                        if(verifyNumber.equals(rls.getValue())){
                            verIndex = rls.getKey();
                            break;
                        }
                    }
                    List<String> apps = new ArrayList<>(1);
                    apps.add(bizAppNumber);
                    verRemoveApp(verIndex , apps , "deleteapp");
                }
            }
        }
        getView().updateView(KEY_ENTRYENTITY);

        // 手动配置核定应用缓存
        getPageCache().put(CACHE_MANUALVERAPPS , appNumbers.toString());
        return appNumbers;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey){
            case "save":
                // With the new-card indexes gone, later refreshes hide cards that have no rows.
                this.getPageCache().remove(CACHE_NEWVERFLEXINDEX);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        String opKey = formOperate.getOperateKey();
        switch (opKey){
            case "donothing_createverifybill":
                this.createVerifyBill();
                break;
            case "donothing_receiveverifyconfdata":
                this.receiveVerifyConfData(option);
                break;
            case "deleteentry":
                this.refreshVerifyBill();
                break;
            default:
                break;
        }
    }

    private void receiveVerifyConfData(OperateOption option){
        // A missing variable gives "-1" for the index and "false" for each app.
        String verIndex = option.getVariableValue("verIndex", "-1");
        String hsas = option.getVariableValue("hsas", "false");
        String hcdm = option.getVariableValue("hcdm", "false");
        String itc = option.getVariableValue("itc", "false");
        String hcsi = option.getVariableValue("hcsi", "false");
        List<String> apps = new ArrayList<>(4);
        if("true".equals(hsas)) apps.add("hsas");
        if("true".equals(hcdm)) {
            apps.add("hcdm");
        }
        if("true".equals(itc)) apps.add("itc");
        if("true".equals(hcsi)) apps.add("hcsi");

        // 使用应用
        verAddApp(verIndex , apps,"receiveadd");
        // 移除别的核定单上对应的应用
        for(int i = 1;i <= 4;i++){
            if(verIndex.equals(String.valueOf(i))) continue;
            verRemoveApp(String.valueOf(i) , apps , "receiveaddRemoveOtherApp");
        }
    }

    /**
     * Opens the first card with no cache entry: it gives the card a fresh number, hides its app
     * panels, shows its add button and records it as a new card. Cards found occupied are counted
     * and skipped. The tip appears only when all four are taken.
     */
    private void createVerifyBill(){
        int showFlexNum = 0;
        Map<String, String> indexVerNumRlsMap = getIndexVerNumRlsMap();
        String newVerFlexIndex = this.getPageCache().get(CACHE_NEWVERFLEXINDEX);
        if(SWCStringUtils.isEmpty(newVerFlexIndex)) newVerFlexIndex = "";
        for(int i = 1;i <= 4;i++){
            String cacheVisibleApp = this.getPageCache().get(VER_PREFIX +  CACHE_VISIBLE + i);
            if(cacheVisibleApp != null){
                showFlexNum ++;
                continue;
            }
            this.getView().setVisible(Boolean.TRUE,VER_PREFIX + i);
            String verNumber = generateVerNumber(new Date());
            Label label = this.getControl(VERNUMBER_PREFIX + i);
            label.setText(verNumber);
            indexVerNumRlsMap.put(String.valueOf(i) , verNumber);
            for(int j = 0;j < ALL_APPS.length;j++){
                this.getView().setVisible(Boolean.FALSE,new String[]{VER_APP_PREFIX + ALL_APPS[j] + i});
            }
            this.getView().setVisible(Boolean.TRUE,new String[]{VER_APP_ADD_PREFIX + i});
            // The single space marks the card as taken while it holds no apps; verRemoveApp trims
            // before its empty test.
            this.getPageCache().put(VER_PREFIX + CACHE_VISIBLE + i , " ");
            this.getPageCache().put(VER_PREFIX + VERNUMBER_PREFIX , SerializationUtils.serializeToBase64(indexVerNumRlsMap));
            newVerFlexIndex = newVerFlexIndex + i;
            this.getPageCache().put(CACHE_NEWVERFLEXINDEX , newVerFlexIndex);
            break;
        }

        if(showFlexNum == 4){
            this.getView().showTipNotification(ResManager.loadKDString("核定单已达最大个数，继续在核定单中进行设置即可。","TaskRuleVerConfEdit_0","swc-hpdi-formplugin",new Object[0]));
        }
    }

    private String generateVerNumber(Date date){
        // The number is "HDD-" followed by a timestamp formatted from the given date.
        return "HDD-" + SWCDateTimeUtils.format(date, "yyyyMMddHHmmssSSSS");
    }

    /**
     * Shows the card's panels for the listed apps and hides the rest. The cache string is built in
     * ALL_APPS order, so hsas and itc give "hsasitc". The receiveadd mode also stamps the card's
     * number on the manual rows of those apps and drops the card from the new-card list.
     */
    private void verAddApp(String verIndex,List<String> apps,String opType){
        DynamicObjectCollection entryentitys = getModel().getEntryEntity(KEY_ENTRYENTITY);

        Map<String, String> indexVerNumRlsMap = getIndexVerNumRlsMap();

        String cacheVisibleApp = "";
        for(int j = 0;j < ALL_APPS.length;j++){
            String appNumber = ALL_APPS[j];
            if(apps.contains(appNumber)){
                this.getView().setVisible(Boolean.TRUE,new String[]{VER_APP_PREFIX + appNumber + verIndex});
                cacheVisibleApp = cacheVisibleApp + appNumber;
                if("receiveadd".equals(opType)){
                    for(DynamicObject entry : entryentitys){
                        Boolean isManualVerify = entry.getBoolean("ismanualverify");
                        String bizappNumber = entry.getString("bizappnumber");
                        if(isManualVerify && appNumber.equals(bizappNumber)){
                            // 应用被使用，核定单号更新
                            entry.set("verifynumber" , indexVerNumRlsMap.get(verIndex));
                        }
                    }
                    // 该新增的核定单不再专属该应用，删除缓存
                    String newVerFlexIndex = this.getPageCache().get(CACHE_NEWVERFLEXINDEX);
                    // For example "13" with card 3 becomes "1".
                    newVerFlexIndex = (newVerFlexIndex == null) ? "" : newVerFlexIndex.replaceAll(verIndex , "");
                    this.getPageCache().put(CACHE_NEWVERFLEXINDEX , newVerFlexIndex);
                }
            }else {
                this.getView().setVisible(Boolean.FALSE,new String[]{VER_APP_PREFIX + appNumber + verIndex});
            }
        }
        getView().updateView(KEY_ENTRYENTITY);
        // This call can reach verRemoveApp and refreshVerifyBill, which rewrite card caches. The
        // write at the end of this method therefore runs last for this card.
        Set<String> appNumbers = this.setAndGetManualVerApps();
        // The add button is hidden once the card holds as many apps as there are manual apps, for
        // example 2 of 2.
        if(apps.size() == appNumbers.size()){
            this.getView().setVisible(Boolean.FALSE,new String[]{VER_APP_ADD_PREFIX + verIndex});
        }else{
            this.getView().setVisible(Boolean.TRUE,new String[]{VER_APP_ADD_PREFIX + verIndex});
        }
        this.getPageCache().put(VER_PREFIX + CACHE_VISIBLE + verIndex , cacheVisibleApp);
    }

    /**
     * Does nothing when the card has no cache entry. Otherwise it strips the named apps from the
     * card's string and hides their panels. In deleteapp mode it blanks the number on every row of
     * each stripped app, manual or not.
     */
    private void verRemoveApp(String verIndex,List<String> apps,String opType){
        // 删除某个应用后，需要将实体分录对应应用的核定单号清空
        DynamicObjectCollection entryentitys = getModel().getEntryEntity(KEY_ENTRYENTITY);

        String cacheVisibleApp = this.getPageCache().get(VER_PREFIX + CACHE_VISIBLE + verIndex);
        if(verIndex == null || cacheVisibleApp == null) return;
        for(String appNumber : apps){
            if(cacheVisibleApp.contains(appNumber)){
                cacheVisibleApp = cacheVisibleApp.replace(appNumber , "");
                this.getView().setVisible(Boolean.FALSE,new String[]{VER_APP_PREFIX + appNumber + verIndex});
                if("deleteapp".equals(opType)) {
                    for (DynamicObject entry : entryentitys) {
                        String bizappNumber = entry.getString("bizappnumber");
                        if (appNumber.equals(bizappNumber)) {
                            entry.set("verifynumber", "");
                        }
                    }
                }
            }
        }

        // 移除应用后，核定单新增按钮可见
        this.getView().setVisible(Boolean.TRUE,new String[]{VER_APP_ADD_PREFIX + verIndex});
        this.getView().updateView(KEY_ENTRYENTITY);
        this.getPageCache().put(VER_PREFIX + CACHE_VISIBLE + verIndex , cacheVisibleApp);

        // An empty card makes the refresh re-lay all cards from the rows.
        if(SWCStringUtils.isEmpty(cacheVisibleApp.trim())){
            refreshVerifyBill(); // 核定单已无应用，刷新界面
        }
    }

    /**
     * Rebuilds the cards from the rows. Groups plus kept new cards never exceed four, and groups
     * fill the indexes not held by new cards, in order.
     */
    private void refreshVerifyBill(){
        DynamicObjectCollection entryentitys = getModel().getEntryEntity(KEY_ENTRYENTITY);

        // 除了核定单有勾选外，其余都是非核定单且没有勾选则不会展示核定单
        Map<String,List<String>> confs = new LinkedHashMap<>(6);
        List<DynamicObject> entryentitysNew = new ArrayList<>(entryentitys.size());
        entryentitysNew.addAll(entryentitys);
        // Rows without a number sort last, because Boolean.compare puts false before true. Numbers
        // sort as strings, which orders same-format timestamps by time.
        entryentitysNew.sort((o1,o2) -> {
            String verifyNumber1 = o1.getString("verifynumber");
            String verifyNumber2 = o2.getString("verifynumber");
            if(SWCStringUtils.isEmpty(verifyNumber1) || SWCStringUtils.isEmpty(verifyNumber2)){
                return Boolean.compare(SWCStringUtils.isEmpty(verifyNumber1), SWCStringUtils.isEmpty(verifyNumber2));
            }
            return verifyNumber1.compareTo(verifyNumber2);
        });
        boolean isShowVerConf = false;
        for(DynamicObject entry : entryentitysNew){
            Boolean isManualVerify = entry.getBoolean("ismanualverify");
            if(isManualVerify) isShowVerConf = true;
            String bizappNumber = entry.getString("bizappnumber");
            String verifyNumber = entry.getString("verifynumber");
            if(SWCStringUtils.isEmpty(verifyNumber)) continue;
            List<String> apps = confs.get(verifyNumber);
            if(apps == null){
                apps = new ArrayList<>(4);
                confs.put(verifyNumber , apps);
            }
            if(!apps.contains(bizappNumber)) apps.add(bizappNumber);
        }

        // The whole card area shows only when some row is manual.
        this.getView().setVisible(isShowVerConf,new String[]{"flexverifybill"});

        int i = 0;
        Map<String, String> indexVerNumRlsMap = getIndexVerNumRlsMap();
        String newVerFlexIndex = this.getPageCache().get(CACHE_NEWVERFLEXINDEX);
        // 最大存在1个新建即表示最多存在3个自动配置核定单
        int maxNewVerFlexNum = 4 - confs.size();
        int newVerFlexNum = 0;
        for (int k = 1; k <= 4; k++) {
            if(newVerFlexIndex == null || !newVerFlexIndex.contains(String.valueOf(k))) continue;
            if((newVerFlexNum + 1) > maxNewVerFlexNum) {
                this.getView().setVisible(Boolean.FALSE, VER_PREFIX + k);
                this.getPageCache().remove(VER_PREFIX + CACHE_VISIBLE + k);
                newVerFlexIndex = newVerFlexIndex.replaceAll(String.valueOf(k), "");
                this.getPageCache().put(CACHE_NEWVERFLEXINDEX,newVerFlexIndex);
            }else{
                newVerFlexNum ++;
            }
        }
        for(Map.Entry<String,List<String>> conf : confs.entrySet()){
            i ++;
            List<String> apps = conf.getValue();

            // 模型配置的的核定单，放在新增核定单前面
            if(newVerFlexIndex != null){
                if(newVerFlexIndex.contains(String.valueOf(i))){
                    i++;
                    if(newVerFlexIndex.contains(String.valueOf(i))){
                        ++i;
                        if(newVerFlexIndex.contains(String.valueOf(i))){
                            ++i;
                        }
                    }
                }
            }
            // A group that would need a fifth card is not shown.
            if(i > 4) break;
            this.getView().setVisible(Boolean.TRUE,new String[]{VER_PREFIX + i});
            Label label = this.getControl(VERNUMBER_PREFIX + i);
            label.setText(conf.getKey());
            indexVerNumRlsMap.put(String.valueOf(i) , conf.getKey());
            // 刷新应用展示与缓存
            verAddApp(String.valueOf(i) , apps,"refresh");
        }
        // Hides the cards after the last group unless they are kept new cards, and forgets their
        // cached apps.
        for(int k = i + 1; k <= 4; k++){
            if(newVerFlexIndex == null || !newVerFlexIndex.contains(String.valueOf(k))){
                this.getView().setVisible(Boolean.FALSE, VER_PREFIX + k);
                this.getPageCache().remove(VER_PREFIX + CACHE_VISIBLE + k);
            }
        }
        this.getPageCache().put(VER_PREFIX + VERNUMBER_PREFIX , SerializationUtils.serializeToBase64(indexVerNumRlsMap));
    }

    /**
     * Returns a new empty map when nothing is cached. Callers that add entries must serialize it
     * back themselves.
     */
    private Map<String,String> getIndexVerNumRlsMap(){
        String indexVerNumRlsMapStr = this.getPageCache().get(VER_PREFIX + VERNUMBER_PREFIX);
        Map<String, String> indexVerNumRlsMap = new HashMap<>(2);
        if(indexVerNumRlsMapStr != null){
            indexVerNumRlsMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64(indexVerNumRlsMapStr);
        }
        return indexVerNumRlsMap;
    }
}
