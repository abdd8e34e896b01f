package kr.co.ixvetor.coredocs.pdf.interactive.form;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;

/**
 * 텍스트 필드, 버튼, 콤보 상자 및 서명과 같이 그 자체의 값을 가지고있는 중개 필드는 비 중개 필드를 상속합니다.
 * 
 *
 */
@Slf4j
public abstract class TerminalField extends Field {
	

	/**
	 * 생성자.
	 */
	public TerminalField() {
	}
	
	/**
	 * 생성자.
	 *
	 * @param pdTerminalField the pd terminal field
	 */
	public TerminalField(PDTerminalField pdTerminalField) {
		// Only passes the PD field on. Concrete subclasses set their own field type.
		super(pdTerminalField);
	}

}
