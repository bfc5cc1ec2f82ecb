package com.almero.app.safebox.util;

/** 
 * 다중선택 Adapter가 가져야하는 공통 Method를 정의한 Interface
 *
 */
public interface MultiCheckBehavior {
	/** 특정 아이템의 체크 여부를 리턴함 */
	public boolean getCheckedState(int position);

	/** 특정 아이템의 체크 상태를 변경함 
	 * @param checked : 변경할 아이템의 체크상태 */
	public void setChecked(int position, boolean checked); 

	/**	 * 특정 아이템 개별 체크 상태 변경하기	 */
	public void setChecked(int position, boolean checked,
			boolean setAnimation);
}
