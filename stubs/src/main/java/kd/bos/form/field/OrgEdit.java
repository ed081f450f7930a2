// Stand-in for the host platform: the edit control of an organisation field; its F7 works as a base-data field's.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
