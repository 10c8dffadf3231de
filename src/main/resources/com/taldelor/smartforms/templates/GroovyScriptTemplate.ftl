import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.taldelor.smartforms.entity.bpm.BpmOriginalPushMsg
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.apache.http.cookie.Cookie
import org.springframework.util.MultiValueMap
import org.springframework.web.context.WebApplicationContext

class ${className} {

    def execute(${params}) {
${groovyScript}
    }
}
